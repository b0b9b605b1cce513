/*
 * Mod entry point that registers the start payload type, the commands and the server tick hook, in
 * that order, and then logs a line.
 */
package kr.brarevo.chibaku;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChibakuMod implements ModInitializer {
	/**
	 * Also used as the namespace of the start payload's identifier.
	 */
	public static final String MOD_ID = "gravitycore";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		ChibakuNetworking.registerPayloads();
		ChibakuCommand.register();
		ChibakuSkill.registerServerTick();
		LOGGER.info("Gravity Core initialized.");
	}
}
