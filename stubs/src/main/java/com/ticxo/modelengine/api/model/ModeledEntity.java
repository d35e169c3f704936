// Stand-in for the ModelEngine API (com.ticxo.modelengine.api), written from DalsalioHUD's calls.
package com.ticxo.modelengine.api.model;

import java.util.Map;

public interface ModeledEntity {
    Map<String, ActiveModel> getModels();
}
