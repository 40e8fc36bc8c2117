/*
 * Holds one start-up message with the version it targets, its tipo and its text. Version and tipo
 * are kept as strings, so the tipo values arrive as text.
 */
package com.tallevel.sociales.objects;

/**
 * A start-up message for one app version; tipo 1 alert with store link, 2 the same and close the
 * app, 3 shown once.
 */
public class MensajeInicio {
    private String version;
    private String tipo;
    private String mensaje;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }
}
