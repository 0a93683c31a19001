package com.solvefen.clipboardmanager;

/**
 * A lista do portapapeis que abren os editores de acción: amosa o mesmo que a das secuencias.
 */
public class ClipListaDeAccions extends ClipListaDeSecuencias {
}
