// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.integration;

import org.betonquest.betonquest.api.integration.policy.Policy;

public interface IntegrationService {
    IntegrationService withPolicies(Policy... policies);

    IntegrationBuilder builder();
}
