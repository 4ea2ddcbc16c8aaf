// Stand-in for Forge's SimpleChannel: packets are encoded into a FriendlyByteBuf, decoded on the other side and handled there.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAcceptedVersions,
            Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public ResourceLocation name() {
        return name;
    }

    public String version() {
        return version.get();
    }

    /** The handshake: the server accepts the client's version and the client the server's. */
    public boolean handshake(String clientVersion) {
        return serverAcceptedVersions.test(clientVersion) && clientAcceptedVersions.test(version.get());
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        Message<M> message = new Message<>(id, encoder, decoder, handler, direction);
        byType.put(type, message);
        byId.put(id, message);
    }

    public boolean isRemotePresent(Connection connection) {
        return connection != null && connection.remoteChannels().contains(name);
    }

    public void send(PacketDistributor.PacketTarget target, Object packet) {
        Connection connection = target.player().f_8906_ == null ? null : target.player().f_8906_.f_9742_;
        if (isRemotePresent(connection)) {
            // Decodes and handles the packet at once on this thread, where Forge writes it to the
            // player's connection for the client to handle later.
            deliver(encode(packet), NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    public void sendToServer(Object packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.m_91403_() == null) {
            return;
        }
        ServerPlayer sender = minecraft.m_91403_().m_104910_().player();
        // Handled at once in this call, where Forge sends over the client's connection for the
        // server thread to handle.
        deliver(encode(packet), NetworkDirection.PLAY_TO_SERVER, sender);
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M packet) {
        Message<M> message = (Message<M>) byType.get(packet.getClass());
        if (message == null) {
            throw new IllegalArgumentException("unregistered packet " + packet.getClass().getName());
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        // Writes the id as a VarInt, where Forge's SimpleChannel writes its discriminator as a
        // single byte.
        buffer.writeVarInt(message.id());
        message.encoder().accept(packet, buffer);
        return buffer.array();
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(byte[] bytes, NetworkDirection direction, ServerPlayer sender) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        Message<M> message = (Message<M>) byId.get(buffer.readVarInt());
        if (message.direction().isPresent() && message.direction().get() != direction) {
            throw new IllegalStateException("packet sent the wrong way on " + name);
        }
        M packet = message.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        message.handler().accept(packet, () -> context);
    }
}
