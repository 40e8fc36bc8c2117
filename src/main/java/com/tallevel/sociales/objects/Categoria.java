/*
 * Holds one category of the sections feed: its id, name, section list, urlTR, order and an
 * optional idComp.
 */
package com.tallevel.sociales.objects;

import java.util.List;

/**
 * A category of the sections feed with its sections.
 */
public class Categoria {
    private int id;
    private String nombre;
    private List<Seccion> secciones;
    private String urlTR;
    private int orden;
    private Integer idComp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public List<Seccion> getSecciones() {
        return secciones;
    }

    public void setSecciones(List<Seccion> secciones) {
        this.secciones = secciones;
    }

    public String getUrlTR() {
        return urlTR;
    }

    public void setUrlTR(String urlTR) {
        this.urlTR = urlTR;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    /**
     * Key of the category row; the category id when none was set.
     */
    public int getIdComp() {
        // idComp is boxed so that "not set" can be told apart from 0. Until setIdComp is called,
        // the plain id is returned, and once it is set it can't be cleared.
        return idComp != null ? idComp : id;
    }

    public void setIdComp(int idComp) {
        this.idComp = idComp;
    }
}
