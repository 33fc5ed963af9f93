/*
 * Holds one vocabulary entry with its word, its German translation, a suffix and notes, stored and
 * returned through plain setters and getters.
 */
package de.beldenor.philipp.libro.obj;

public class VocabWord {

    String voc;
    String de;
    String suffix;
    String notes;

    /**
     * The German translation comes first in the parameter list and the vocab word second, which is
     * the reverse of the field order, so arguments passed in the wrong order swap the two quietly.
     */
    public VocabWord(String germanTranslation, String vocab, String suffix, String notes) {
        this.de = germanTranslation;
        this.voc = vocab;
        this.suffix = suffix;
        this.notes = notes;
    }

    public void setGermanTranslation(String germanTranslation) {
        this.de = germanTranslation;
    }

    public void setVocabWord(String vocabWord) {
        this.voc = vocabWord;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getGermanTranslation() {
        return de;
    }

    public String getVocabWord() {
        return voc;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getNotes() {
        return notes;
    }
}
