// Stand-in for the ModelEngine API (com.ticxo.modelengine.api), written from DalsalioHUD's calls.
package com.ticxo.modelengine.api;

import java.util.UUID;

import com.ticxo.modelengine.api.model.ModeledEntity;

public final class ModelEngineAPI {
    private ModelEngineAPI() {}

    public static ModeledEntity getModeledEntity(UUID uuid) {
        throw new UnsupportedOperationException("stand-in");
    }
}
