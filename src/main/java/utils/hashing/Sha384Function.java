package utils.hashing;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * The class which offers the hashing method by means of sha384 algorithm.
 */
public final class Sha384Function implements HashingFunctionInterface {

  private static Sha384Function INSTANCE;

  private Sha384Function() { }

  /**
   * The method used to get a single instance of the class.
   *
   * @return the single instance of the class
   */
  public static synchronized Sha384Function getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new Sha384Function();
    }
    return INSTANCE;
  }

  @Override
  public String apply(String password, Optional<String> salt) {
    String hashedPassword = Hashing.sha384()
        .hashString(password, StandardCharsets.UTF_8)
        .toString();
    // With a salt, the password's hex digest is hashed again with the salt appended. The salt sits
    // between dollar signs, followed by three fixed metadata fields.
    if (salt.isPresent()) {
      hashedPassword = Hashing.sha384()
          .hashString(hashedPassword + salt.get(), StandardCharsets.UTF_8)
          .toString();
      return this.getPrefix() + ":$" + salt.get() + "$" + hashedPassword + ":metadata1:metadata2:metadata3";
    }
    // Without a salt, the result is "SHA384:" plus 96 lowercase hex digits.
    return this.getPrefix() + ":" + hashedPassword;
  }

  @Override
  public String getPrefix() {
    return "SHA384";
  }

}
