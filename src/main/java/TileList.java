/** A list of Tiles, such as a hand or a meld. */
public class TileList extends java.util.Vector {
}
