// Stand-in for the host (Minecraft): the game's client, reduced to its level, its task queue, its tick and its frame.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Queue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
	private static Minecraft instance;

	/** The level the client is in; null once it has left. */
	public ClientLevel level;

	private final ModelManager modelManager = new ModelManager();
	private final Queue<Runnable> tasks = new ArrayDeque<>();

	public Minecraft() {
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public ModelManager getModelManager() {
		return modelManager;
	}

	/** Queues the task for the client thread's next tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** Host side: runs the queued tasks, fires END_CLIENT_TICK, then lets removed entities leave the level. */
	public void tick() {
		for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
			task.run();
		}
		ClientTickEvents.END_CLIENT_TICK.fire(listener -> listener.onEndTick(this));
		if (level != null) {
			level.entities.removeIf(Entity::isRemoved);
		}
	}

	/** Host side: one frame seen from the camera; returns what the frame collected to draw. */
	public SubmitNodeCollector renderFrame(Vec3 camera) {
		LevelRenderState state = new LevelRenderState();
		state.cameraRenderState.pos = camera;
		LevelRenderContext context = new LevelRenderContext(new PoseStack(), state, new SubmitNodeCollector());
		LevelRenderEvents.COLLECT_SUBMITS.fire(listener -> listener.collectSubmits(context));
		return context.submitNodeCollector();
	}
}
