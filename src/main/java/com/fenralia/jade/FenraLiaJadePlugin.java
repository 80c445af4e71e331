/*
 * Hooks the mod into Jade: register adds server-side data providers, and registerClient adds the
 * tooltip components that show that data. CableInfo is tied to cable blocks only. PadInfoProvider
 * is registered against the base Block and BlockEntity classes, so Jade offers it every block it
 * looks at.
 */
package com.fenralia.jade;

import com.fenralia.cable.CableBlock;
import com.fenralia.cable.CableBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin("fenralia")
public final class FenraLiaJadePlugin implements IWailaPlugin {

    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerBlockDataProvider(CableInfo.INSTANCE, CableBlockEntity.class);
        registration.registerBlockDataProvider(PadInfoProvider.INSTANCE, BlockEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(CableInfo.INSTANCE, CableBlock.class);
        registration.registerBlockComponent(PadInfoProvider.INSTANCE, Block.class);
    }
}
