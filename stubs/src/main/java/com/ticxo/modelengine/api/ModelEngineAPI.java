// Stand-in for the ModelEngine API (com.ticxo.modelengine.api), written from DalsalioHUD's calls.
package com.ticxo.modelengine.api;

import java.util.UUID;

import com.ticxo.modelengine.api.model.ModeledEntity;
import com.ticxo.modelengine.core.ModelEngine;

public final class ModelEngineAPI {
    private ModelEngineAPI() {}

    /** The entity's models, or null when it has none (or ModelEngine is not enabled). */
    public static ModeledEntity getModeledEntity(UUID uuid) {
        ModelEngine engine = ModelEngine.instance();
        return engine == null || !engine.isEnabled() ? null : engine.getModeledEntity(uuid);
    }
}
