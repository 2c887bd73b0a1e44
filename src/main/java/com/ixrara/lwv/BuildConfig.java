package com.ixrara.lwv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
