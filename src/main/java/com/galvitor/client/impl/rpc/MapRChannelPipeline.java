package com.galvitor.client.impl.rpc;

import io.netty.channel.Channel;
import io.netty.channel.DefaultChannelPipeline;

/**
 * Adds nothing to DefaultChannelPipeline. The protected constructor limits creation to this
 * package and subclasses.
 */
public class MapRChannelPipeline extends DefaultChannelPipeline {

    /**
     * Creates a new {@link DefaultChannelPipeline} for a {@link Channel}.
     *
     * @param channel the channel
     */
    protected MapRChannelPipeline(Channel channel) {
        super(channel);
    }
}
