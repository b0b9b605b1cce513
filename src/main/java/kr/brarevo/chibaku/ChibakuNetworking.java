/*
 * Registers the start payload's type and codec for server-to-client play traffic, so the payload
 * can be encoded and decoded.
 */
package kr.brarevo.chibaku;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public final class ChibakuNetworking {
    private ChibakuNetworking() {
    }

    public static void registerPayloads() {
        PayloadTypeRegistry.clientboundPlay().register(ChibakuStartPayload.TYPE, ChibakuStartPayload.CODEC);
    }
}
