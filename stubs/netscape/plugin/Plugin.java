package netscape.plugin;

/** Stand-in for the browser's plug-in base class, which no registry serves; nothing calls a member of it. */
public class Plugin {
}
