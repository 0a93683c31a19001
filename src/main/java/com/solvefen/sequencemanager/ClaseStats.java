/*
 * Holds eight integer counts named for sequences, locations, characters, interior, exterior, night
 * and day shots, and lines, with a getter and setter for each. The fields are package-private, so
 * code in this package can also read or write them directly. Nothing here checks or relates the
 * values, so negative or inconsistent counts are kept as given.
 */
package com.solvefen.sequencemanager;

public class ClaseStats {

	
	int no_sequences;
	int no_locations;
	int no_characters;
	int no_int_shots;
	int no_ext_shots;
	int no_night_shots;
	int no_day_shots;
	int no_de_lineas;
	
	/**
	 * Arguments are assigned one-to-one in declaration order, so two swapped ints at a call site
	 * are stored without complaint.
	 */
	public ClaseStats(int no_sequences, int no_locations, int no_characters,
			int no_int_shots, int no_ext_shots, int no_night_shots,
			int no_day_shots, int no_de_lineas) {
		super();
		this.no_sequences = no_sequences;
		this.no_locations = no_locations;
		this.no_characters = no_characters;
		this.no_int_shots = no_int_shots;
		this.no_ext_shots = no_ext_shots;
		this.no_night_shots = no_night_shots;
		this.no_day_shots = no_day_shots;
		this.no_de_lineas = no_de_lineas;
	}
	public int getNo_sequences() {
		return no_sequences;
	}
	public void setNo_sequences(int no_sequences) {
		this.no_sequences = no_sequences;
	}
	public int getNo_locations() {
		return no_locations;
	}
	public void setNo_locations(int no_locations) {
		this.no_locations = no_locations;
	}
	public int getNo_characters() {
		return no_characters;
	}
	public void setNo_characters(int no_characters) {
		this.no_characters = no_characters;
	}
	public int getNo_int_shots() {
		return no_int_shots;
	}
	public void setNo_int_shots(int no_int_shots) {
		this.no_int_shots = no_int_shots;
	}
	public int getNo_ext_shots() {
		return no_ext_shots;
	}
	public void setNo_ext_shots(int no_ext_shots) {
		this.no_ext_shots = no_ext_shots;
	}
	public int getNo_night_shots() {
		return no_night_shots;
	}
	public void setNo_night_shots(int no_night_shots) {
		this.no_night_shots = no_night_shots;
	}
	public int getNo_day_shots() {
		return no_day_shots;
	}
	public void setNo_day_shots(int no_day_shots) {
		this.no_day_shots = no_day_shots;
	}
	public int getNo_de_lineas() {
		return no_de_lineas;
	}
	public void setNo_de_lineas(int no_de_lineas) {
		this.no_de_lineas = no_de_lineas;
	}
	
	
}
