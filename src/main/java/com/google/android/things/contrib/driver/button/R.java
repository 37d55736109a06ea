package com.google.android.things.contrib.driver.button;

public final class R {}
