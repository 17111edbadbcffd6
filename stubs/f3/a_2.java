// Stand-in for the platform UI library's flexible template level supplier (not served by any registry; shortened names kept as callers use them).
package f3;

public interface a_2 {

    int getLevel();
}
