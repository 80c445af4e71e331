// Stand-in for NeoForge's InputEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** Posted before the game acts on an attack, use or pick-block key; cancelling stops the game's action. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final InteractionHand hand;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.hand = hand;
        }

        /** 0 attack, 1 use, 2 pick block. */
        public boolean isAttack() {
            return button == 0;
        }

        public boolean isUseItem() {
            return button == 1;
        }

        /**
         * Empty here, so the value is ignored; in NeoForge it chooses whether the hand swings,
         * which it does by default.
         */
        public void setSwingHand(boolean value) {
        }

        public InteractionHand getHand() {
            return hand;
        }
    }
}
