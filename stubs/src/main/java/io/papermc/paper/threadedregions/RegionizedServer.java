/*
 * Stand-in (stubs/): Folia's regionized server class, by which plugins tell Folia from Paper.
 * The stubs build leaves it out of the main jar and packs it alone into the "folia" jar, which
 * the stand-in server puts on the plugins' class path only when started with --folia.
 */
package io.papermc.paper.threadedregions;

/**
 * Present only on Folia.
 */
public final class RegionizedServer {

    private RegionizedServer() {}
}
