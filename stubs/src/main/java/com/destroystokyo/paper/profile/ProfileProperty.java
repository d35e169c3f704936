// Stand-in for the Paper server API (com.destroystokyo.paper.profile), written from DalsalioHUD's calls.
package com.destroystokyo.paper.profile;

import java.util.Objects;

/**
 * Unlike Paper's class, this stub has no signature: no signature argument, getSignature or
 * isSigned.
 */
public final class ProfileProperty {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = Objects.requireNonNull(name, "ProfileProperty name can not be null");
        this.value = Objects.requireNonNull(value, "ProfileProperty value can not be null");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProfileProperty that)) {
            return false;
        }
        return name.equals(that.name) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
