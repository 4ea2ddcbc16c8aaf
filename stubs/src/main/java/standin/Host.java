// Stand-in host: the integrated server with its one client, run in this process, one console action at a time.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import cursedfate.CursedfateMod;
import cursedfate.entity.DomainExpansionEntityEntity;
import cursedfate.init.CursedfateModEntities;
import cursedfate.init.CursedfateModItems;
import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.MapVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;
import cursedfate.procedures.AbilityReturnDescrisionProcedure;
import cursedfate.procedures.CopyProcedure;
import cursedfate.procedures.PresetSwichOnKeyPressedProcedure;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.vanidump.procedures.CtDuelProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Host {
    private final MinecraftServer server = new MinecraftServer();
    private final Minecraft minecraft;
    private final ClientLevel clientLevel = new ClientLevel();
    /** Players who left, by name: a later join of that name gets their data back, as a server keeps it. */
    private final Map<String, ServerPlayer> leftPlayers = new HashMap<>();
    private boolean stopped;

    private Host(List<Path> modFiles) {
        this.minecraft = new Minecraft(modFiles);
    }

    /** Loads the mod files given and those in gameDir/mods, then starts the server and posts its start events. */
    public static Host start(Path gameDir, List<Path> given) throws Exception {
        List<Path> files = Loader.modFiles(gameDir, given);
        Host host = new Host(files);
        Loader.load(gameDir, files, true);
        CursedfateHost.registerCommands(host.server.m_129892_().m_82094_());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(host.server.m_129892_().m_82094_()));
        return host;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return server.m_129783_();
    }

    /** Runs one console line and returns what it printed. */
    public List<String> run(String line) {
        Printed.take();
        try {
            perform(line.trim());
        } catch (RuntimeException exception) {
            Printed.line("error: " + exception.getMessage());
        }
        return Printed.take();
    }

    public boolean stopped() {
        return stopped;
    }

    private void perform(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            server.m_129892_().m_230957_(new CommandSourceStack(server, new Vec3(0, 0, 0), new Vec2(0, 0), level(), 4,
                    "Server", Component.m_237113_("Server"), server, null), line);
            return;
        }
        String[] words = line.split("\\s+");
        String rest = words.length > 2 ? line.substring(line.indexOf(words[2], words[0].length() + words[1].length() + 1)) : "";
        switch (words[0]) {
            case "join" -> join(words[1], !(words.length > 2 && words[2].equals("noclient")));
            case "leave" -> leave(player(words[1]));
            case "op" -> server.setOperator(player(words[1]).m_20148_(), Integer.parseInt(words[2]));
            case "die" -> die(player(words[1]));
            case "as" -> server.m_129892_().m_230957_(CommandSourceStack.of(player(words[1])), rest);
            case "suggest" -> suggest(player(words[1]), rest);
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "stop" -> stop();
            case "technique" -> vars(words[1]).Technique = rest;
            case "bind" -> CursedfateHost.set(vars(words[1]), "AbilityNum" + words[2], Double.parseDouble(words[3]));
            case "set" -> setVariable(vars(words[1]), words[2], line.substring(line.indexOf(words[2]) + words[2].length()).trim());
            case "ring" -> vars(words[1]).CursedAccessories = on(words[2]) ? new ItemStack(CursedfateModItems.RING_OF_PROMISES.get(), 1) : ItemStack.f_41583_;
            case "domain" -> domain(player(words[1]), on(words[2]));
            case "nocooldown" -> MapVariables.get(level()).NoCooldown = on(words[1]);
            case "spawn" -> spawn(words[1], words.length > 3 ? player(words[3]) : null);
            case "kill" -> kill(words[1]);
            case "press", "release" -> key(player(words[1]), words[0], Integer.parseInt(words[2]));
            case "sneak" -> player(words[1]).setShiftKeyDown(on(words[2]));
            case "presetswitch" -> {
                ServerPlayer player = player(words[1]);
                PresetSwichOnKeyPressedProcedure.execute(level(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
            }
            case "rikacopy" -> rikaCopy(player(words[1]), words.length > 2 ? entity(words[2]) : null);
            case "duel" -> Printed.line("[duel] " + (words[1].equals("start")
                    ? CtDuelProcedure.backupPlayerPreDuel(player(words[2]))
                    : CtDuelProcedure.restorePlayerPostDuel(player(words[2]))));
            case "describe" -> Printed.line("[describe] " + AbilityReturnDescrisionProcedure.execute(player(words[1]), Double.parseDouble(words[2])));
            case "vars" -> printVars(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "state" -> Printed.line("[state " + words[1] + "] " + player(words[1]).getPersistentData());
            case "screen" -> printScreen();
            case "click" -> click(line.substring(6).trim());
            case "type" -> ((EditBox) widget(Integer.parseInt(words[1]))).m_94144_(rest);
            case "hud" -> hud();
            case "pixel" -> pixel(new ResourceLocation(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            default -> Printed.line("unknown action: " + words[0]);
        }
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private PlayerVariables vars(String name) {
        return CursedfateHost.vars(player(name));
    }

    private static boolean on(String word) {
        return word.equalsIgnoreCase("on");
    }

    /** A player joins; with the client mod the first such player is the local player of the client. */
    public ServerPlayer join(String name, boolean withClient) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, level(), profile);
        Connection connection = new Connection(player);
        for (SimpleChannel channel : NetworkRegistry.channels()) {
            String clientVersion = withClient ? channel.version() : NetworkRegistry.ABSENT;
            if (!channel.handshake(clientVersion)) {
                Printed.line("[network] " + name + " refused: channel " + channel.name() + " version " + clientVersion);
                return null;
            }
            if (withClient) {
                connection.remoteChannels().add(channel.name());
            }
        }
        player.f_8906_ = new ServerGamePacketListenerImpl(connection);
        PlayerVariables vars = new PlayerVariables();
        ServerPlayer previous = leftPlayers.remove(name);
        if (previous != null) {
            vars.copyFrom(CursedfateHost.vars(previous));
            player.getPersistentData().m_128391_(previous.getPersistentData());
        }
        player.attachCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, vars);
        // Places each new player two blocks further along x at height 64, where Minecraft places
        // joiners at the world spawn or at their saved position.
        player.m_7678_(server.m_6846_().m_11314_().size() * 2.0D, 64.0D, 0.0D, 0.0F, 0.0F);
        // Only the first player who joins with the mod gets this process's one client; later ones
        // get no client, so no client code runs for them, where in Minecraft each player has a
        // game of their own.
        if (withClient && minecraft.f_91074_ == null) {
            minecraft.f_91073_ = clientLevel;
            minecraft.setConnection(new ClientPacketListener(connection));
            minecraft.f_91074_ = localPlayerFor(player);
        }
        server.m_6846_().m_11314_().add(player);
        level().m_7967_(player);
        Printed.line("[server] " + name + " joined" + (withClient ? "" : " without the client mod"));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    private LocalPlayer localPlayerFor(ServerPlayer player) {
        LocalPlayer local = new LocalPlayer(clientLevel, player.m_36316_());
        // Client and server player share one PlayerVariables object here, so a change on either
        // side shows on the other at once; in Minecraft each side holds its own copy.
        local.attachCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, CursedfateHost.vars(player));
        local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        return local;
    }

    private boolean isLocal(ServerPlayer player) {
        return minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_());
    }

    private void leave(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11314_().remove(player);
        player.m_146870_();
        // Left players are kept in memory, where Minecraft writes their data to disk, so the data
        // survives a rejoin but not a new host.
        leftPlayers.put(player.m_6302_(), player);
        if (isLocal(player)) {
            minecraft.m_91152_(null);
            minecraft.f_91074_ = null;
            minecraft.setConnection(null);
        }
        Printed.line("[server] " + player.m_6302_() + " left");
    }

    /** Death and respawn: the host mod copies its variables to the new player, then Forge posts the clone. */
    private void die(ServerPlayer player) {
        // Respawns in the same call, where Minecraft waits for the client to ask for a respawn
        // after the death screen.
        player.m_6667_(genericKill());
        ServerPlayer respawned = new ServerPlayer(server, level(), player.m_36316_());
        Connection connection = player.f_8906_.f_9742_;
        connection.setPlayer(respawned);
        respawned.f_8906_ = new ServerGamePacketListenerImpl(connection);
        PlayerVariables vars = new PlayerVariables();
        vars.copyFrom(CursedfateHost.vars(player));
        respawned.attachCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, vars);
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        // Keeps the respawned player at the old player's place in the list, which decides tick
        // order; Minecraft removes the old one and appends the new one.
        players.set(players.indexOf(player), respawned);
        level().m_7967_(respawned);
        if (isLocal(player)) {
            minecraft.f_91074_ = localPlayerFor(respawned);
        }
        Printed.line("[server] " + player.m_6302_() + " respawned");
        // Posted after the new player is in the list and the level; Forge posts Clone while the
        // new player is copied from the old one, before it is placed.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, true));
    }

    private DamageSource genericKill() {
        return new DamageSource(level().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("generic_kill"))), null);
    }

    private void suggest(ServerPlayer player, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        List<String> suggestions = server.m_129892_().m_82094_().getCompletionSuggestions(line, CommandSourceStack.of(player)).getList();
        Printed.line("[suggest] " + suggestions.size() + " suggestions");
        suggestions.forEach(suggestion -> Printed.line("  " + suggestion));
    }

    /** Server ticks: each player ticks (START, the host mod's own tick, END), then the queued work; then the client tick. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            level().setGameTime(level().m_46467_() + 1);
            for (Entity entity : level().entities()) {
                // Only f_19797_ advances for each entity; no entity's own tick runs here, where
                // Minecraft ticks every loaded entity.
                entity.f_19797_++;
            }
            for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                CursedfateHost.playerTick(level(), player, level().m_46467_());
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            CursedfateMod.tickServerWork();
            // The client tick follows each server tick on the same thread, in step; in Minecraft
            // the client runs on its own thread, and its tick work happens between START and END,
            // which here have nothing between them.
            if (minecraft.f_91074_ != null) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            }
        }
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            // Posts only the stopping event: players stay listed and no stopped event follows,
            // where Minecraft saves and disconnects players and Forge then posts
            // ServerStoppedEvent.
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            Printed.line("[server] stopped");
        }
    }

    private static void setVariable(PlayerVariables vars, String name, String value) {
        try {
            Field field = PlayerVariables.class.getField(name);
            Object parsed = field.getType() == double.class ? Double.parseDouble(value)
                    : field.getType() == boolean.class ? Boolean.parseBoolean(value) : value;
            field.set(vars, parsed);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("no variable " + name);
        }
    }

    /** Authentic Mutual Love opened (with its domain entity) or closed. */
    private void domain(ServerPlayer player, boolean open) {
        PlayerVariables vars = CursedfateHost.vars(player);
        Entity previous = entityOrNull(vars.DomainEntityUUID);
        if (previous != null) {
            previous.m_146870_();
        }
        vars.DomainExpansion = open ? "AuthenticMutualLove" : "";
        vars.DomainExpansionActive = open;
        vars.DomainEntityUUID = "";
        if (open) {
            DomainExpansionEntityEntity domain = create(CursedfateModEntities.DOMAIN_EXPANSION_ENTITY.get(), player);
            domain.getPersistentData().m_128359_("CurrentDomainOwner", player.m_20149_());
            vars.DomainEntityUUID = domain.m_20149_();
        }
    }

    private void spawn(String kind, ServerPlayer near) {
        EntityType<? extends Entity> type = switch (kind) {
            case "gojo" -> CursedfateModEntities.SHINJUKU_SHOWDOWN_GOJOA.get();
            case "sukuna" -> CursedfateModEntities.SHINJUKU_SHOWDOWN_SUKUNAA.get();
            case "shrinespirit" -> CursedfateModEntities.SHRINE_SPIRIT.get();
            default -> throw new IllegalArgumentException("cannot spawn " + kind);
        };
        create(type, near);
    }

    private <T extends Entity> T create(EntityType<T> type, ServerPlayer near) {
        T entity = type.m_20615_(level());
        double x = near == null ? 0.0D : near.m_20185_() + 2.0D;
        entity.m_7678_(x, near == null ? 64.0D : near.m_20186_(), near == null ? 0.0D : near.m_20189_(), 0.0F, 0.0F);
        level().m_7967_(entity);
        return entity;
    }

    private void kill(String target) {
        Entity entity = entity(target);
        if (entity instanceof ServerPlayer player) {
            die(player);
        } else if (entity instanceof LivingEntity living) {
            living.m_6667_(genericKill());
        } else {
            entity.m_146870_();
        }
    }

    private Entity entityOrNull(String nameOrUuid) {
        ServerPlayer player = server.m_6846_().m_11255_(nameOrUuid);
        if (player != null) {
            return player;
        }
        try {
            return level().m_8791_(UUID.fromString(nameOrUuid));
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }

    private Entity entity(String nameOrUuid) {
        Entity entity = entityOrNull(nameOrUuid);
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + nameOrUuid);
        }
        return entity;
    }

    /** A key message: the key procedure runs for the local player on the client level, then on the server. */
    private void key(ServerPlayer player, String action, int slot) {
        try {
            Class<?> procedure = Class.forName("cursedfate.procedures.Ability" + slot + "OnKey" + (action.equals("press") ? "Pressed" : "Released") + "Procedure");
            var execute = procedure.getMethod("execute", net.minecraft.world.level.LevelAccessor.class, double.class, double.class, double.class, Entity.class);
            // Players other than the local one get only the server run below, since no client code
            // exists for them.
            if (isLocal(player)) {
                Player local = minecraft.f_91074_;
                execute.invoke(null, clientLevel, local.m_20185_(), local.m_20186_(), local.m_20189_(), local);
            }
            // The client run and the server run both happen now, one after the other; in Minecraft
            // the server would act only when the key message arrives.
            execute.invoke(null, level(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        } catch (java.lang.reflect.InvocationTargetException exception) {
            throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("no key " + slot);
        }
    }

    private void rikaCopy(ServerPlayer player, Entity target) {
        CursedfateHost.vars(player).RikaTargetUUID = target == null ? "" : target.m_20149_();
        CopyProcedure.execute(level(), player);
    }

    private static final String[] DEFAULT_VARS = { "CursedEnegry", "DamageValue", "CopyId", "AbilityToCast", "PresetSwich", "RikaUUID", "GaurdaUUID" };

    private void printVars(ServerPlayer player, String[] names) {
        PlayerVariables vars = CursedfateHost.vars(player);
        StringBuilder text = new StringBuilder("[vars " + player.m_6302_() + "]");
        if (names.length == 0) {
            text.append(" Technique=").append(vars.Technique);
            for (int hotbar = 1; hotbar <= 7; hotbar++) {
                int slot = CursedfateHost.visibleSlot(vars, hotbar);
                text.append(String.format(" | %d: %d flow %d cd %s", hotbar, (int) CursedfateHost.number(vars, "AbilityNum" + slot),
                        (int) CursedfateHost.number(vars, "AbilityChantFlow" + slot), format(CursedfateHost.number(vars, "abilitycooldown" + slot))));
            }
            text.append(" |");
            names = DEFAULT_VARS;
        }
        for (String name : names) {
            try {
                Object value = PlayerVariables.class.getField(name).get(vars);
                text.append(' ').append(name).append('=').append(value instanceof Double number ? format(number) : value);
            } catch (ReflectiveOperationException exception) {
                text.append(' ').append(name).append("=?");
            }
        }
        Printed.line(text.toString());
    }

    private static String format(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    private void printScreen() {
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            Printed.line("[screen] none");
            return;
        }
        Printed.line("[screen] " + screen.m_96636_().getString());
        List<AbstractWidget> widgets = screen.widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            Printed.line(String.format("  %d %s %s", i, widget instanceof EditBox ? "box" : "button",
                    widget instanceof EditBox box ? "[" + box.m_94155_() + "] " + widget.m_6035_().getString() : widget.m_6035_().getString()));
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0.0F);
        graphics.drawn().stream().filter(drawn -> drawn.startsWith("text")).forEach(drawn -> Printed.line("  " + drawn));
    }

    private AbstractWidget widget(int index) {
        if (minecraft.f_91080_ == null) {
            throw new IllegalStateException("no screen is open");
        }
        return minecraft.f_91080_.widgets().get(index);
    }

    private void click(String indexOrLabel) {
        if (minecraft.f_91080_ == null) {
            throw new IllegalStateException("no screen is open");
        }
        List<AbstractWidget> widgets = minecraft.f_91080_.widgets();
        // A click here presses the button directly, without the mouse position, the active and
        // visible checks or the click sound that a mouse click has in Minecraft.
        AbstractWidget target = indexOrLabel.matches("\\d+") ? widgets.get(Integer.parseInt(indexOrLabel))
                : widgets.stream().filter(widget -> widget instanceof Button && widget.m_6035_().getString().equals(indexOrLabel)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no button " + indexOrLabel));
        ((Button) target).m_5691_();
    }

    private void hud() {
        GuiGraphics graphics = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(minecraft.m_91268_(), graphics));
        // Post follows Pre with nothing drawn between them, so only what listeners draw is
        // recorded; Minecraft draws the vanilla HUD between the two.
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(minecraft.m_91268_(), graphics));
        Printed.line("[hud] " + graphics.drawn().size() + " drawn");
        graphics.drawn().forEach(drawn -> Printed.line("  " + drawn));
    }

    private void pixel(ResourceLocation location, int x, int y) {
        NativeImage pixels = minecraft.m_91097_().m_118506_(location).pixels();
        Printed.line(pixels == null ? "[pixel] " + location + " has no pixels"
                : String.format("[pixel] %s %d,%d = %08x (ABGR)", location, x, y, pixels.m_84985_(x, y)));
    }
}
