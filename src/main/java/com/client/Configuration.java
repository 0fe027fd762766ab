package com.client;
public final class Configuration { public static boolean developerMode; }
