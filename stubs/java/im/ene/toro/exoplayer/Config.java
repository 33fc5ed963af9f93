// Stand-in for the unavailable Toro library: the player configuration (which media source builder to use).
package im.ene.toro.exoplayer;

public final class Config {
    final MediaSourceBuilder mediaSourceBuilder;

    Config(MediaSourceBuilder mediaSourceBuilder) {
        this.mediaSourceBuilder = mediaSourceBuilder;
    }

    public Builder newBuilder() {
        return new Builder().setMediaSourceBuilder(mediaSourceBuilder);
    }

    public static final class Builder {
        private MediaSourceBuilder mediaSourceBuilder;

        public Builder setMediaSourceBuilder(MediaSourceBuilder mediaSourceBuilder) {
            this.mediaSourceBuilder = mediaSourceBuilder;
            return this;
        }

        public Config build() {
            return new Config(mediaSourceBuilder);
        }
    }
}
