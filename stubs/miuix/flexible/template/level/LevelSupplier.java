// Stand-in for the platform UI library's flexible template level supplier (not served by any registry).
package miuix.flexible.template.level;

public interface LevelSupplier {

    int getLevel();
}
