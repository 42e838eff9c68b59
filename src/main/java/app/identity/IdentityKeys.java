/*
 * Holds a read-only set of four key names, each tagged as a country source.
 */
package app.identity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IdentityKeys {
    /**
     * Wrapping the set in unmodifiableSet makes any later add or remove throw.
     */
    public static final Set<String> countryKeys = Collections.unmodifiableSet(
        new HashSet<String>(16) {{
            add("ser_country");
            add("reg_country");
            add("issue_country");
            add("geo_ip");
        }}
    );
}
