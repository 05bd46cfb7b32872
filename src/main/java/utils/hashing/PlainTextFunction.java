package utils.hashing;

import java.util.Optional;

/**
 * The class which implements a function that do not hash a password.
 */
public class PlainTextFunction implements HashingFunctionInterface {

  private static PlainTextFunction INSTANCE;

  private PlainTextFunction() { }

  /**
   * The method used to get a single instance of the class.
   *
   * @return the single instance of the class
   */
  public static synchronized PlainTextFunction getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new PlainTextFunction();
    }
    return INSTANCE;
  }

  @Override
  public String apply(String password, Optional<String> salt) {
    // Returns the password unchanged, without the "PLAINTEXT" prefix that getPrefix reports. The
    // salt is ignored.
    return password;
  }

  @Override
  public String getPrefix() {
    return "PLAINTEXT";
  }
}
