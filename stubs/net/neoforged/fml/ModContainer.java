// Stand-in for the loader's (FML's) ModContainer; the loader brings the real class.
package net.neoforged.fml;

public class ModContainer {
}
