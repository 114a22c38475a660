// Stand-in for WorldEdit's BlockVector3: whole block coordinates.
package com.sk89q.worldedit.math;

public record BlockVector3(int x, int y, int z) {}
