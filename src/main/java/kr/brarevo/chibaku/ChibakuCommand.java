/*
 * Registers, for each ChibakuProfile, a gamemaster-only command that takes an optional size
 * percent and an optional duration, plus one undo command. A cast turns the size percent into a
 * radius, a block cap and, unless one is given, a duration through the profile's auto formulas. It
 * then calls ChibakuSkill.cast and sends the result message as feedback. The fragment count it
 * returns becomes the command's integer result. Undo goes to ChibakuSkill.undoLast for the calling
 * player and reports back the same way.
 */
package kr.brarevo.chibaku;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ChibakuCommand {
    /**
     * Passed as the place-final-sphere flag on every cast; no command form lets a caller change
     * it.
     */
    private static final boolean DEFAULT_PLACE_FINAL_SPHERE = true;
    public static final String UNDO_COMMAND = "gravitycore2";

    private ChibakuCommand() {
    }

    /**
     * Commands are added only inside the Fabric registration callback, which supplies the
     * dispatcher; both kinds require permission level 2 (gamemasters).
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // One root literal per profile. With the single SURFACE_FIELD profile this gives
            // gravitycore, where Brigadier rejects sizePercent outside 50..420 and durationTicks
            // outside 40..1800 before any execute method runs.
            for (ChibakuProfile profile : ChibakuProfile.values()) {
                dispatcher.register(Commands.literal(profile.command())
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(context -> executeDefault(context, profile))
                        .then(Commands.argument("sizePercent", IntegerArgumentType.integer(50, profile.maxFinalSphereScalePercent()))
                                .executes(context -> executeSized(
                                        context,
                                        profile,
                                        IntegerArgumentType.getInteger(context, "sizePercent"),
                                        profile.autoDurationTicksForScalePercent(IntegerArgumentType.getInteger(context, "sizePercent"))
                                ))
                                .then(Commands.argument("durationTicks", IntegerArgumentType.integer(40, profile.maxDurationTicks()))
                                        .executes(context -> executeSized(
                                                context,
                                                profile,
                                                IntegerArgumentType.getInteger(context, "sizePercent"),
                                                IntegerArgumentType.getInteger(context, "durationTicks")
                                        )))));
            }

            // The undo literal takes no arguments and is registered once, outside the per-profile
            // loop.
            dispatcher.register(Commands.literal(UNDO_COMMAND)
                    .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ChibakuCommand::executeUndo));
        });
    }

    /**
     * The bare command uses the profile's default size percent (100 for SURFACE_FIELD), whose auto
     * duration works out to 220 ticks.
     */
    private static int executeDefault(CommandContext<CommandSourceStack> context, ChibakuProfile profile) throws CommandSyntaxException {
        int sizePercent = profile.defaultFinalSphereScalePercent();
        return executeSized(context, profile, sizePercent, profile.autoDurationTicksForScalePercent(sizePercent));
    }

    /**
     * Shared path for all three cast forms: sizePercent alone decides radius and block cap, while
     * durationTicks arrives explicit or auto-derived. For example, 200 gives radius 107 and a cap
     * of 28800 blocks.
     */
    private static int executeSized(
            CommandContext<CommandSourceStack> context,
            ChibakuProfile profile,
            int sizePercent,
            int durationTicks
    ) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, for example the server
        // console, so no cast happens.
        ServerPlayer player = context.getSource().getPlayerOrException();
        int radius = profile.autoRadiusForScalePercent(sizePercent);
        int maxBlocks = profile.autoMaxBlocksForScalePercent(sizePercent);
        ChibakuSkill.Result result = ChibakuSkill.cast(player, profile, radius, maxBlocks, durationTicks, DEFAULT_PLACE_FINAL_SPHERE, sizePercent);
        // The true flag lets the feedback also be broadcast to other operators.
        context.getSource().sendSuccess(() -> Component.literal(result.message()), true);
        return result.fragmentCount();
    }

    private static int executeUndo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ChibakuSkill.Result result = ChibakuSkill.undoLast(player);
        context.getSource().sendSuccess(() -> Component.literal(result.message()), true);
        return result.fragmentCount();
    }
}
