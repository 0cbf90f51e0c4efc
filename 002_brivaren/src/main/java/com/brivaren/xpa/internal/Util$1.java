package com.brivaren.xpa.internal;

/* synthetic */ class Util$1 {
}
