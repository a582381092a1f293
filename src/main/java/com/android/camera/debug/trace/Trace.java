package com.android.camera.debug.trace;

/**
 * The systrace object of a capture. It is made by the start and carried along; nothing is traced
 * yet.
 */
public class Trace {
}
