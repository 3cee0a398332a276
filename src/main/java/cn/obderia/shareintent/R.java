package cn.obderia.shareintent;

public final class R {
  private R() {}
}
