/*
 * Nukkit plugin that manages server levels by folder name. On enable it scans the worlds directory
 * under the process working directory and loads each subdirectory that is not already loaded as a
 * level of the same name. Commands then teleport a player to a loaded level's safe spawn, list
 * loaded levels, and load or unload a level by name. Each command checks the server's loaded state
 * first, so a level is not loaded twice or unloaded when absent.
 */
package Worlds;

import cn.nukkit.Player;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.level.Position;
import cn.nukkit.plugin.PluginBase;

import java.io.File;

public class Worlds_2 extends PluginBase
{
  public void onLoad() {
	  
  }

  public void onEnable()
  {
	getLogger().info("§2加载地图中...");
	loadWorlds();
  }

  public void onDisable()
  {
	getLogger().info("§2卸载地图中...");
  }
	  
  /**
   * The empty path resolves to the working directory, so the scanned folder is <cwd>/worlds/, and
   * folder worlds/lobby becomes level "lobby".
   */
  public void loadWorlds(){
	  String worldsPath = null;
	  File directory = new File("");
	  try {
		String dir = directory.getCanonicalPath();
		worldsPath = dir + "/worlds/";
	} catch (Exception e) {
	}
	  File f = new File(worldsPath);
	  File[] files = f.listFiles();
	  for(int i = 0; i < files.length; i++){
		  File file = files[i];
		  if(file.isDirectory()){
			  if(!getServer().isLevelLoaded(file.getName())){
				  getServer().loadLevel(file.getName());
			  }
		  }
	  }
  }
  /**
   * Prints only names that are both a folder under worlds and currently loaded, so an unloaded
   * folder is skipped.
   */
  public void listWorlds(CommandSender sender){
	  String worldsPath = null;
	  File directory = new File("");
	  try {
		String dir = directory.getCanonicalPath();
		worldsPath = dir + "/worlds/";
	} catch (Exception e) {
	}
	  File f = new File(worldsPath);
	  File[] files = f.listFiles();
	  for(int i = 0; i < files.length; i++){
		  File file = files[i];
		  if(file.isDirectory()){
			  if(getServer().isLevelLoaded(file.getName())){
				  sender.sendMessage("§2 - " + file.getName());
			  }
		  }
	  }
  }
  /**
   * Always returns true, so the server never shows usage text; a missing argument gets its own
   * message before break.
   */
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
	  switch(command.getName()){
	  case "w":
		  if(args.length < 1){
			  sender.sendMessage("§4请先输入地图名");
			  break;
		  }
		  String target = args[0];
		  // Only players can be teleported; any other sender gets a refusal message.
		  if(sender instanceof Player){
			  if(getServer().isLevelLoaded(target)){
				  sender.sendMessage("§2请退出服务器重进以加载地图");
				  sender.sendMessage("§2︾请无视下面这句话︾");
				  getLogger().info("§2玩家[ " + sender.getName() + " ]使用了传送命令，报错为正常现象(NK的锅)");
				  Position pos =getServer().getLevelByName(target).getSafeSpawn();
				  ((Player)sender).teleport(pos);
			  }else{
				  sender.sendMessage("§2地图[ " + target + " ]不存在");
			  }
		  }else{
			  sender.sendMessage("§2后台就别作死了= =");
		  }
		  break;
	  case "lw":
		  sender.sendMessage("§2==== 地图列表 ====");
		  listWorlds(sender);
		  break;
	  case "load":
		  if(args.length < 1){
			  sender.sendMessage("§4请先输入要加载地图名");
			  break;
		  }
		  String toLoad = args[0];
		  if(getServer().isLevelLoaded(toLoad)){
			  sender.sendMessage("§4地图[ " + toLoad + " ]已被加载 , 无法再次加载");
		  }else{
			  sender.sendMessage("§2正在加载地图[ " + toLoad + " ]");
			  getServer().loadLevel(toLoad);
		  }
		  break;
	  case "unload":
		  if(args.length < 1){
			  sender.sendMessage("§4请先输入要卸载的地图名");
			  break;
		  }
		  String toUnload = args[0];
		  // Only a loaded name goes on, since the Level to unload is fetched by that name.
		  if(getServer().isLevelLoaded(toUnload)){
			  sender.sendMessage("§2正在卸载地图[ " + toUnload + " ]");
			  getServer().unloadLevel(getServer().getLevelByName(toUnload));
		  }else{
			  sender.sendMessage("§4地图[ " + toUnload + " ]未被加载，无法卸载");
		  }
		  break;
	  default:
		  break;
	  }
	  return true;
  }
}
