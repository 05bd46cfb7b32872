/*
 * Hashes a password with Unix crypt and returns it tagged as "CRYPT:<hash>", through one lazily
 * created shared instance.
 */
package utils.hashing;

import java.util.Optional;

import org.eclipse.jetty.util.security.UnixCrypt;

public final class CryptFunction implements HashingFunctionInterface {

    private static CryptFunction INSTANCE;

    private CryptFunction() { }

    /**
     * Being synchronized keeps concurrent first calls from creating two instances.
     */
    public static synchronized CryptFunction getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CryptFunction();
        }
        return INSTANCE;
    }

    @Override
    public String apply(String password, Optional<String> salt) {
        // The salt argument is not used, so each password always maps to the same hash.
        String hashedPassword = UnixCrypt.crypt(password, "ss");
        return getPrefix() + ":" + hashedPassword;
    }

    @Override
    public String getPrefix() {
        return "CRYPT";
    }
}
