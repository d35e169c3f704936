/*
 * Holds a fixed attribution string; touch() has an empty body.
 */
package sk.dalsalio.partyhud.util;

public final class Watermark {
  public static final String TEXT = "DalsalioParty - property of Sample Owner";

  private Watermark() {}

  public static void touch() {
  }
}
