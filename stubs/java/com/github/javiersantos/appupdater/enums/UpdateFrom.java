// Stand-in for the unavailable AppUpdater library: where the latest version is read from.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    JSON
}
