/*
 * Defines the server-to-client packet that starts an effect: a core position, timing, seed, style
 * and sound values, plus a list of block fragments. The write and read methods form a StreamCodec,
 * and both cap the list at MAX_FRAGMENTS_PER_PACKET. The buffer carries no field tags, so the two
 * methods must keep the same order and widths for every field. TYPE ties the codec to an
 * identifier in the mod's namespace, and ChibakuNetworking registers it.
 */
package kr.brarevo.chibaku;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChibakuStartPayload(
        double coreX,
        double coreY,
        double coreZ,
        int durationTicks,
        int ageOffsetTicks,
        int seed,
        int visualStyle,
        int soundCue,
        List<ChibakuFragment> fragments
) implements CustomPacketPayload {
    /**
     * One fragment is ten ints, or 40 bytes, so a full list takes 163840 bytes after a 48-byte
     * header of three doubles and six ints.
     */
    public static final int MAX_FRAGMENTS_PER_PACKET = 4096;
    public static final Identifier ID = Identifier.fromNamespaceAndPath(ChibakuMod.MOD_ID, "start");
    public static final CustomPacketPayload.Type<ChibakuStartPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, ChibakuStartPayload> CODEC = StreamCodec.of(
            ChibakuStartPayload::write,
            ChibakuStartPayload::read
    );

    private static ChibakuStartPayload read(RegistryFriendlyByteBuf buf) {
        double coreX = buf.readDouble();
        double coreY = buf.readDouble();
        double coreZ = buf.readDouble();
        int durationTicks = buf.readInt();
        int ageOffsetTicks = buf.readInt();
        int seed = buf.readInt();
        int visualStyle = buf.readInt();
        int soundCue = buf.readInt();
        // Trust only the capped count to avoid allocating from malformed packet data.
        int encodedCount = Math.max(0, buf.readInt());
        // A negative encoded count has already become 0, so the list is never created with a
        // negative capacity.
        int count = Math.min(encodedCount, MAX_FRAGMENTS_PER_PACKET);
        List<ChibakuFragment> fragments = new ArrayList<>(count);

        // The loop runs over the full encoded count, not the capped one, so every encoded
        // fragment's 40 bytes are consumed. Entries past the cap are read and then dropped.
        for (int i = 0; i < encodedCount; i++) {
            ChibakuFragment fragment = readFragment(buf);
            if (i < count) {
                fragments.add(fragment);
            }
        }

        return new ChibakuStartPayload(
                coreX,
                coreY,
                coreZ,
                durationTicks,
                ageOffsetTicks,
                seed,
                visualStyle,
                soundCue,
                fragments
        );
    }

    /**
     * Java evaluates arguments left to right, so the ten reads fill the record components in
     * declaration order, matching the write loop.
     */
    private static ChibakuFragment readFragment(RegistryFriendlyByteBuf buf) {
        return new ChibakuFragment(
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt()
        );
    }

    private static void write(RegistryFriendlyByteBuf buf, ChibakuStartPayload payload) {
        buf.writeDouble(payload.coreX);
        buf.writeDouble(payload.coreY);
        buf.writeDouble(payload.coreZ);
        buf.writeInt(payload.durationTicks);
        buf.writeInt(payload.ageOffsetTicks);
        buf.writeInt(payload.seed);
        buf.writeInt(payload.visualStyle);
        buf.writeInt(payload.soundCue);
        // Fragments past 4096 are left out and the count written is the truncated one, so a buffer
        // from this writer never exceeds the cap.
        int count = Math.min(payload.fragments.size(), MAX_FRAGMENTS_PER_PACKET);
        buf.writeInt(count);

        for (int i = 0; i < count; i++) {
            ChibakuFragment fragment = payload.fragments.get(i);
            buf.writeInt(fragment.blockStateId());
            buf.writeInt(fragment.startX());
            buf.writeInt(fragment.startY());
            buf.writeInt(fragment.startZ());
            buf.writeInt(fragment.targetOffsetX());
            buf.writeInt(fragment.targetOffsetY());
            buf.writeInt(fragment.targetOffsetZ());
            buf.writeInt(fragment.pathSeed());
            buf.writeInt(fragment.delayTicks());
            buf.writeInt(fragment.arrivalTicks());
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
