/** One mahjong tile, numbered 1..136. */
public class Tile {
	public int id;
	public boolean selected;

	public Tile(int id) {
		this.id = id;
	}

	// flowers would be numbered after 136; this deck holds none
	public boolean isFlower() {
		return id > 136;
	}

	// 0..33: characters, bamboo, dots, winds, dragons
	public int kind() {
		return (id - 1) / 4;
	}
}
