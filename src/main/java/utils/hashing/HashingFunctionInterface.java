package utils.hashing;

import java.util.Optional;
import java.util.function.BiFunction;

/**
 * The class which implements the {@link BiFunction} that take a password and a possible salt and
 * hash the two of them returning the hashed value.
 */
public interface HashingFunctionInterface extends BiFunction<String, Optional<String>, String> {
  /**
   * Return the algorithm prefix.
   *
   * @return the prefix as a string
   */
  String getPrefix();
}
