// Stand-in for Minecraft's ItemDisplayContext: only the members this mod calls.
package net.minecraft.world.item;

/** Where an item model is shown, picking its display transform. */
public enum ItemDisplayContext {
    NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, HEAD, GUI,
    GROUND, FIXED
}
