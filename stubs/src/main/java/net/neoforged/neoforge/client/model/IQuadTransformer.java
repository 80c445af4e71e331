// Stand-in for NeoForge's IQuadTransformer: only the members this mod calls.
package net.neoforged.neoforge.client.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;

/** Changes baked quads: in place, or on copies. */
public interface IQuadTransformer {
    /** Ints per vertex in a baked quad (block format) and where the position starts. */
    int STRIDE = 8;
    int POSITION = 0;

    void processInPlace(BakedQuad quad);

    default BakedQuad process(BakedQuad quad) {
        BakedQuad copy = new BakedQuad(quad.getVertices().clone(), quad.getTintIndex(), quad.getDirection(),
                quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
        processInPlace(copy);
        return copy;
    }

    default List<BakedQuad> process(List<BakedQuad> quads) {
        List<BakedQuad> out = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) out.add(process(quad));
        return out;
    }
}
