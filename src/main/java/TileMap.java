/**
 * One map layer: row-major cell values, layout parameters, and its tileset images.
 */
final class TileMap
{

    short cells[];
    int params[];
    ImageSet tileset;
}
