/*
 * Enables the plugin through JavaPlugin's own lifecycle against a mocked server. It then fires
 * creature spawn events through the real plugin manager and checks the mocked world, horse and
 * inventory for the effects. Each test must call enable first, since it builds the server that
 * spawn and the config edits use. Each spawn call replaces world, horse and mob, so a verification
 * only sees the latest spawn. Probabilities are only ever 0 or 1, so each assertion expects a
 * single outcome.
 */
package psy.mu;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

class MountedUndeadTest {
	/**
	 * A fresh folder per test keeps one test's config.yml out of another and leaves it empty for
	 * enableCopiesDefaultConfig.
	 */
	@TempDir
	File dataFolder;
	
	Server server;
	MountedUndead plugin;
	World world;
	Horse horse;
	LivingEntity mob;
	
	@AfterEach
	void unregister()
	{
		// Handler lists are static, so without this the plugin's and the cancelling listener from
		// earlier tests would still fire later.
		HandlerList.unregisterAll();
	}
	
	//Enables the plugin the way the server does, with the given config.yml if not null
	void enable(String config) throws Exception
	{
		if(config != null)
			Files.write(new File(dataFolder, "config.yml").toPath(), config.getBytes("UTF-8"));
		server = mock(Server.class);
		when(server.getLogger()).thenReturn(Logger.getLogger("test"));
		when(server.getPluginManager()).thenReturn(new SimplePluginManager(server, null));
		// The instance is created without running a constructor, while CALLS_REAL_METHODS keeps
		// the plugin's own methods live so init can supply its state by reflection.
		plugin = mock(MountedUndead.class, CALLS_REAL_METHODS);
		PluginDescriptionFile description = new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"));
		Method init = JavaPlugin.class.getDeclaredMethod("init", PluginLoader.class, Server.class, PluginDescriptionFile.class, File.class, File.class, ClassLoader.class);
		init.setAccessible(true);
		init.invoke(plugin, new JavaPluginLoader(server), server, description, dataFolder, null, getClass().getClassLoader());
		// setEnabled(true) calls onEnable, as the server would.
		Method setEnabled = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
		setEnabled.setAccessible(true);
		setEnabled.invoke(plugin, true);
	}
	
	//Fires the spawn of a mob of the given type through the server
	void spawn(Class<? extends LivingEntity> type)
	{
		world = mock(World.class);
		horse = mock(Horse.class);
		mob = mock(type);
		Location location = new Location(world, 1, 2, 3);
		when(mob.getLocation()).thenReturn(location);
		when(mob.getWorld()).thenReturn(world);
		// The stub matches only the mob's own location, so a horse spawned anywhere else comes
		// back null.
		when(world.spawnEntity(location, EntityType.HORSE)).thenReturn(horse);
		when(horse.getInventory()).thenReturn(mock(HorseInventory.class));
		// callEvent runs the listeners synchronously, so the plugin has finished handling the
		// event when spawn returns.
		server.getPluginManager().callEvent(new CreatureSpawnEvent(mob, SpawnReason.NATURAL));
	}
	
	//The item id of the armor the horse was given, 0 for none
	int armor()
	{
		ArgumentCaptor<ItemStack> item = ArgumentCaptor.forClass(ItemStack.class);
		// atMost(1) fails if armor was set twice; with no call the captor stays empty and 0 is
		// returned.
		verify(horse.getInventory(), atMost(1)).setArmor(item.capture());
		return item.getAllValues().isEmpty() ? 0 : item.getValue().getTypeId();
	}
	
	void assertMounted(Horse.Variant variant)
	{
		verify(horse).setVariant(variant);
		verify(horse).setTamed(true);
		verify(horse).setPassenger(mob);
	}
	
	@Test
	void enableCopiesDefaultConfig() throws Exception
	{
		enable(null);
		assertTrue(new File(dataFolder, "config.yml").isFile());
	}
	
	@Test
	void zombiesAndSkeletonsReadTheirOwnProbability() throws Exception
	{
		enable("mountedZombies: {probability: 1}\nmountedSkeletons: {probability: 0}\n");
		spawn(Zombie.class);
		assertMounted(Horse.Variant.UNDEAD_HORSE);
		spawn(Skeleton.class);
		// world was replaced by the skeleton spawn, so this checks only that spawn.
		verify(world, never()).spawnEntity(any(), any());
		
		// Changes after enable must take effect, so the test expects the config to be read on each
		// spawn.
		plugin.config.set("mountedZombies.probability", 0);
		plugin.config.set("mountedSkeletons.probability", 1);
		spawn(Skeleton.class);
		assertMounted(Horse.Variant.SKELETON_HORSE);
		spawn(Zombie.class);
		verify(world, never()).spawnEntity(any(), any());
	}
	
	@Test
	void otherMobsAndCancelledSpawnsAreNotMounted() throws Exception
	{
		enable("mountedZombies: {probability: 1}\nmountedSkeletons: {probability: 1}\n");
		spawn(Creeper.class);
		verify(world, never()).spawnEntity(any(), any());
		
		//Another plugin cancels the spawn, after the default priority
		server.getPluginManager().registerEvents(new Listener()
		{
			// HIGHEST runs after handlers at lower priorities, so no horse may appear while the
			// spawn can still be cancelled.
			@EventHandler(priority = EventPriority.HIGHEST)
			public void cancel(CreatureSpawnEvent event)
			{
				event.setCancelled(true);
			}
		}, plugin);
		spawn(Zombie.class);
		verify(world, never()).spawnEntity(any(), any());
	}
	
	//Sets a chance and a priority for each zombie armor (iron, gold, diamond), then spawns a zombie
	void zombieArmor(int... values)
	{
		String[] names = {"ironArmor", "goldArmor", "diamondArmor"};
		for(int i = 0; i < 3; i++)
		{
			// Values come in pairs, probability then priority; (1, 3, 1, 2, 1, 1) gives iron
			// probability 1 and priority 3.
			plugin.config.set("mountedZombies." + names[i] + ".probability", values[2 * i]);
			plugin.config.set("mountedZombies." + names[i] + ".priority", values[2 * i + 1]);
		}
		spawn(Zombie.class);
	}
	
	@Test
	void passedArmorWithHighestPriorityWinsAndTiesGoToTheLater() throws Exception
	{
		enable("mountedZombies: {probability: 1}\n");
		zombieArmor(1, 3, 1, 2, 1, 1);
		// Iron's priority 3 beats gold's 2 and diamond's 1.
		assertEquals(417, armor());
		zombieArmor(1, 1, 1, 3, 1, 2);
		assertEquals(418, armor());
		zombieArmor(1, 2, 1, 2, 1, 2);
		// All three tie at 2, and diamond comes last in the order iron, gold, diamond.
		assertEquals(419, armor());
		zombieArmor(1, 2, 1, 2, 0, 1);
		// Diamond's roll fails, leaving iron and gold tied, and gold is the later one.
		assertEquals(418, armor());
		//Only armors whose roll passed are candidates
		zombieArmor(1, 1, 0, 3, 0, 2);
		assertEquals(417, armor());
		zombieArmor(0, 3, 0, 2, 0, 1);
		// Every roll fails, so setArmor is never called.
		assertEquals(0, armor());
	}
}
