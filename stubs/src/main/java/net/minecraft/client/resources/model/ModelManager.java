// Stand-in for Minecraft's ModelManager: only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

/** The baked models by id; an id with no model gives the missing model (empty here). */
public class ModelManager {
    private Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, getMissingModel());
    }

    public BakedModel getMissingModel() {
        return BakedModel.EMPTY;
    }

    /** Stand-in: the models of the last bake. */
    public Map<ModelResourceLocation, BakedModel> getModels() {
        return models;
    }

    /** Stand-in: takes the models a bake produced. */
    public void setModels(Map<ModelResourceLocation, BakedModel> models) {
        this.models = models;
    }
}
