// Stand-in for Paper's server: loads the plug-in that plugin.yml names, routes its commands, runs a console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    private final PluginManager pluginManager = new PluginManager();
    private JavaPlugin plugin;
    private ConfigurationSection commands;

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    // Reads plugin.yml from the classpath, creates its main class, gives it plugins/<name>/ under root, enables it.
    public JavaPlugin load(File root) throws ReflectiveOperationException {
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(
                Server.class.getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8));
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        commands = description.getConfigurationSection("commands");
        String name = description.getString("name");
        plugin.init(this, new File(root, "plugins/" + name), name);
        // Calls onEnable straight away; a Paper server first calls onLoad, which this stub never
        // calls.
        plugin.onEnable();
        return plugin;
    }

    // A command that plugin.yml names goes to the plug-in; when it answers false, the sender gets its usage.
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        // Looks the label up exactly as typed; Bukkit lowercases it and also matches aliases.
        ConfigurationSection command = commands == null ? null : commands.getConfigurationSection(words[0]);
        if (command == null) return false;
        // Has no permission check from plugin.yml here; Bukkit tests the command's permission
        // before calling onCommand.
        if (!plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            String usage = command.getString("usage", "");
            if (!usage.isEmpty()) sender.sendMessage(Component.text(usage.replace("<command>", words[0])));
        }
        return true;
    }

    // Loads the plug-in under the folder given (the working folder by default), then reads console commands.
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        JavaPlugin plugin = server.load(new File(args.length > 0 ? args[0] : "."));
        System.out.println("Enabled " + plugin.getName() + " in " + plugin.getDataFolder() + "; type a command, or stop.");
        CommandSender console = message -> System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank() && !server.dispatchCommand(console, line)) System.out.println("Unknown command: " + line.trim());
        }
    }
}
