/*
 * Holds thirteen independent string values, estilo1 to estilo13, and nothing else. Each value is a
 * public field with a getter that returns it and a setter that assigns it. There are no checks,
 * conversions or links between fields. Every field is null until set, and null or empty strings
 * are stored exactly as given.
 */
package com.solvefen.thirdparties;

public class ClaseFinaldraft {
    /**
     * The fields are public, so callers can read or assign them directly; direct access and the
     * getter and setter all touch the same value.
     */
    public String estilo1;
    public String estilo2;
    public String estilo3;
    public String estilo4;
    public String estilo5;
    public String estilo6;
    public String estilo7;
    public String estilo8;
    public String estilo9;
    public String estilo10;
    public String estilo11;
    public String estilo12;
    public String estilo13;

    /**
     * The getter and setter names follow the JavaBeans convention, so code that maps properties by
     * name reaches each field, for example estilo1 through getEstilo1 and setEstilo1.
     */
    public String getEstilo1() {
        return estilo1;
    }

    public void setEstilo1(String estilo1) {
        this.estilo1 = estilo1;
    }

    public String getEstilo2() {
        return estilo2;
    }

    public void setEstilo2(String estilo2) {
        this.estilo2 = estilo2;
    }

    public String getEstilo3() {
        return estilo3;
    }

    public void setEstilo3(String estilo3) {
        this.estilo3 = estilo3;
    }

    public String getEstilo4() {
        return estilo4;
    }

    public void setEstilo4(String estilo4) {
        this.estilo4 = estilo4;
    }

    public String getEstilo5() {
        return estilo5;
    }

    public void setEstilo5(String estilo5) {
        this.estilo5 = estilo5;
    }

    public String getEstilo6() {
        return estilo6;
    }

    public void setEstilo6(String estilo6) {
        this.estilo6 = estilo6;
    }

    public String getEstilo7() {
        return estilo7;
    }

    public void setEstilo7(String estilo7) {
        this.estilo7 = estilo7;
    }

    public String getEstilo8() {
        return estilo8;
    }

    public void setEstilo8(String estilo8) {
        this.estilo8 = estilo8;
    }

    public String getEstilo9() {
        return estilo9;
    }

    public void setEstilo9(String estilo9) {
        this.estilo9 = estilo9;
    }

    public String getEstilo10() {
        return estilo10;
    }

    public void setEstilo10(String estilo10) {
        this.estilo10 = estilo10;
    }

    public String getEstilo11() {
        return estilo11;
    }

    public void setEstilo11(String estilo11) {
        this.estilo11 = estilo11;
    }

    public String getEstilo12() {
        return estilo12;
    }

    public void setEstilo12(String estilo12) {
        this.estilo12 = estilo12;
    }

    public String getEstilo13() {
        return estilo13;
    }

    public void setEstilo13(String estilo13) {
        this.estilo13 = estilo13;
    }
}
