// Stand-in for the platform UI library's animation handle (not served by any registry), as returned by Folme.useAt.
package miuix.animation;

public interface IFolme {

    ITouchStyle touch();
}
