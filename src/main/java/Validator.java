/**
 * Both checks return true for any arguments.
 */
public final class Validator {
  public static boolean isValid(String text, String target, int count) {
    return true;
  }

  public static boolean isAllowed(String text, String target, int count) {
    return true;
  }
}
