/*
 * Immutable pairing of a speech request with the generation number it was queued under. Equality
 * and hash cover both fields, so the same request queued in two generations gives two distinct
 * entries.
 */
package com.selvero.xyxpos.core.speech;

/**
 * 内部队列项，携带代次（generation）。
 */
public final class SerialSpeechQueue$Entry {
    public final AruzeSpeechManager.SpeechRequest value;

    public final long generation;

    public SerialSpeechQueue$Entry(AruzeSpeechManager.SpeechRequest value, long generation) {
        this.value = value;
        this.generation = generation;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SerialSpeechQueue$Entry)) {
            return false;
        }
        SerialSpeechQueue$Entry entry = (SerialSpeechQueue$Entry) o;
        return value.equals(entry.value) && generation == entry.generation;
    }

    @Override
    public final int hashCode() {
        // For example, a value hash of 10 and generation 2 give 10*31+2=312.
        int result = value.hashCode() * 31;
        return Long.hashCode(generation) + result;
    }

    @Override
    public final String toString() {
        return "Entry(value=" + value + ", generation=" + generation + ")";
    }
}
