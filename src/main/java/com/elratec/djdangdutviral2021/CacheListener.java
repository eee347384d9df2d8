package com.elratec.djdangdutviral2021;

/**
 * Marks a component that keeps an audio cache; it declares no calls of its own.
 */
public interface CacheListener {
}
