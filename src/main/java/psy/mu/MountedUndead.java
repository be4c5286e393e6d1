package psy.mu;

import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class MountedUndead extends JavaPlugin implements Listener {
	private static final Logger logger = Logger.getLogger("Minecraft");
	
	public FileConfiguration config;
	
	@Override
	public void onEnable()
    {
		//Copy the defult config into the plugins folder if it is missing
		saveDefaultConfig();
		//Load the config into memory
		config = getConfig();
		
		//Register the plugin to receive events
		getServer().getPluginManager().registerEvents(this, this);
		
		//Start the metric reporter
		try{
			Metrics metrics = new Metrics(this);
			metrics.start();
		}catch(IOException e){
		    
		}
    }
	
	/**
	 * Returns the same instance cached in onEnable, which is null before the plugin is enabled.
	 */
	public FileConfiguration accessConfig()
	{
		return config;
	}
	
	//Runs after the other plugins, and not for a spawn one of them cancelled
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onMobSpawn(CreatureSpawnEvent event)
	{
		LivingEntity entity = event.getEntity();
		//Check if the entity is actually something we want to ride
		if(entity instanceof Zombie || entity instanceof Skeleton)
		{
			//Roll for whether the undead gets mounted and which armor its horse gets
			double rnd = Math.random();
			// Each armor gets its own roll, so the three chances are independent and more than one
			// can pass at once.
			double rnd1 = Math.random();
			double rnd2 = Math.random();
			double rnd3 = Math.random();
			//Location to spawn the horse
			Location loc = entity.getLocation();
			//The itemstack of armor to add if a horse is spawned 
			ItemStack armor = null;
			
			// Math.random is in [0,1), so a probability of 1 always mounts. A missing key reads as
			// 0.0, which mounts only on a roll of exactly 0.0.
			if(entity instanceof Zombie && rnd <= config.getDouble("mountedZombies.probability"))
			{
				// Spawning with EntityType.HORSE yields a Horse, so the cast holds.
				Horse horse = (Horse) entity.getWorld().spawnEntity(loc, EntityType.HORSE);
				horse.setVariant(Horse.Variant.UNDEAD_HORSE);
				
				boolean ironArmor = rnd1 <= config.getDouble("mountedZombies.ironArmor.probability");
				boolean goldArmor = rnd2 <= config.getDouble("mountedZombies.goldArmor.probability");
				boolean diamondArmor = rnd3 <= config.getDouble("mountedZombies.diamondArmor.probability");
				
				armor = getPrioritizedArmorType(ironArmor, goldArmor, diamondArmor, UndeadType.ZOMBIE);
				
				horse.setTamed(true);
				// The horse is spawned at the undead's own location so it can take it as a
				// passenger right away.
				horse.setPassenger(entity);
				
				if(armor != null)
					horse.getInventory().setArmor(armor);
				
			}
			else if(entity instanceof Skeleton && rnd <= config.getDouble("mountedSkeletons.probability"))
			{
				Horse horse = (Horse) entity.getWorld().spawnEntity(loc, EntityType.HORSE);
				horse.setVariant(Horse.Variant.SKELETON_HORSE);
				
				boolean ironArmor = rnd1 <= config.getDouble("mountedSkeletons.ironArmor.probability");
				boolean goldArmor = rnd2 <= config.getDouble("mountedSkeletons.goldArmor.probability");
				boolean diamondArmor = rnd3 <= config.getDouble("mountedSkeletons.diamondArmor.probability");
				
				armor = getPrioritizedArmorType(ironArmor, goldArmor, diamondArmor, UndeadType.SKELETON);

				horse.setTamed(true);
				horse.setPassenger(entity);
				
				if(armor != null)
					horse.getInventory().setArmor(armor);
			}
		}
	}

	/**
	 * Picks one armor among those whose rolls passed, by the highest configured priority. Returns
	 * null when no roll passed. Missing priority keys read as 0, so they count as ties.
	 */
	private ItemStack getPrioritizedArmorType(boolean ironArmor, boolean goldArmor, boolean diamondArmor, UndeadType undeadType) 
	{
		int ironPriority, goldPriority, diamondPriority;
		//Get the priorities from the config
		if(undeadType == UndeadType.ZOMBIE){
			ironPriority = config.getInt("mountedZombies.ironArmor.priority");
			goldPriority = config.getInt("mountedZombies.goldArmor.priority");
			diamondPriority = config.getInt("mountedZombies.diamondArmor.priority");
		}else{
			// Any type other than ZOMBIE reads the skeleton keys.
			ironPriority = config.getInt("mountedSkeletons.ironArmor.priority");
			goldPriority = config.getInt("mountedSkeletons.goldArmor.priority");
			diamondPriority = config.getInt("mountedSkeletons.diamondArmor.priority");
		}
		// This variable stores the returned armor based on priorities
		ItemStack armor = null;
		// 0 means no armor; it is the only value that leaves armor null.
		int armorType; // 1 iron ; 2 gold ; 3 diamond
		
		if(ironArmor && goldArmor && diamondArmor)
		{
			// Ties go to the later type, so iron wins only when strictly above both. With iron 5,
			// gold 3 and diamond 5, diamond is picked; with all priorities equal, diamond is also
			// picked.
			if(ironPriority > goldPriority && ironPriority > diamondPriority)
				armorType = 1;
			else if(goldPriority > diamondPriority)
				armorType = 2;
			else
				armorType = 3;
		}
		else if(ironArmor && goldArmor)
		{
			// On equal priorities gold is chosen over iron.
			if(ironPriority > goldPriority)
				armorType = 1;
			else
				armorType = 2;
		}
		else if(ironArmor && diamondArmor)
		{
			// On equal priorities diamond is chosen over iron.
			if(ironPriority > diamondPriority)
				armorType = 1;
			else
				armorType = 3;
		}
		else if(goldArmor && diamondArmor)
		{
			// On equal priorities diamond is chosen over gold.
			if(goldPriority > diamondPriority)
				armorType = 2;
			else
				armorType = 3;
		}
		else if(ironArmor)
			armorType = 1;
		else if(goldArmor)
			armorType = 2;
		else if(diamondArmor)
			armorType = 3;
		else //No armor
			armorType = 0;
		
		//Just set armor to the correct armor ItemStack (legacy item ids of the horse armors)
		if(armorType == 1)
			armor = new ItemStack(417);
		else if(armorType == 2)
			armor = new ItemStack(418);
		else if(armorType == 3)
			armor = new ItemStack(419);
		
		return armor;
	}
	
	private enum UndeadType
	{
		ZOMBIE, SKELETON
	}
}
