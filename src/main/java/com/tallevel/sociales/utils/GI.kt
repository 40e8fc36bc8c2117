package com.tallevel.sociales.utils

/**
 * Shared constants. Most values are codes compared against data or ids elsewhere, so changing a
 * value breaks that match, not just a label.
 */
object GI {
    /**
     * Platform identifiers. Only the numbers matter; the order carries no meaning.
     */
    const val OS_ANDROID = 1
    const val OS_AMAZON = 2
    const val OS_BLACKBERRY = 3
    /**
     * Share-target ids run from 1 to 6 and must stay distinct so a chosen target can be told
     * apart.
     */
    const val ID_FACEBOOK = 1				//***Id para red social Facebook***
    const val ID_TWITTER = 2				//***Id para red social Twitter***
    const val ID_MAIL = 3					//***Id para enviar mail***
    const val ID_WHATSAPP = 4				//***Id para compartir WhatsApp***
    const val ID_GALERIA = 5				//***Id para compartir articulo con URL
    const val ID_FOTO = 6				    //***Id para compartir solo foto


    /**
     * The value 1 is not used by either status.
     */
    const val APPSTATUS_ABIERTA = 0 	//Indica que la aplicacion esta en ejecucion
    const val APPSTATUS_CERRADA = 2 	//Indica que la aplicacion esta  cerrada, fue eliminada por el usuario

    /**
     * Image aspect ratios, given as height over width. For example, a width of 300 at .66 gives a
     * height of 198.
     */
    const val IMG_ASPECT_DEFAULT = .66f
    const val IMG_ASPECT_CARPETA_DEFAULT = .8f


    //Constants for Home Modules
    const val MODULO_PORTADA			= "01"
    const val MODULO_TV					= "02"
    const val MODULO_TOP5				= "03"
    const val MODULO_ARTICULOS_BOTTOM	= "04"
    const val MODULO_MICARPETA			= "05"
    const val MODULO_FOTOTIENDA			= "06"
    const val MODULO_MASVISTO			= "07"
    const val MODULO_HOROSCOPOS			= "08"
    const val MODULO_MISAS				= "09"
    const val MODULO_INVITANOS			= "10" /*modulo_bodas*/
    const val MODULO_GOSSIP				= "11" /*modulo_gossip*/
    const val MODULO_APPTOUR				= "12" /*modulo_app_tour*/



    /**
     * Article display types. The value 6 is not assigned here.
     */
    const val ART_DETALLADO			= 1 //Tipo de vizualizaci d een Detalle de Articulo -> Fecha| Titulo| Contenido| Credito
    const val ART_VIDEO				= 2 //Tipo de vizualizaci d een Detalle de Articulo -> Video| Fecha| Titulo| Contenido| Credito
    const val ART_FOTOGALERIA		= 3 //Tipo de vizualizaci d een Detalle de Articulo -> Fotogaleria| Fecha| Titulo| Contenido| Credito



    const val ART_AUDIO = 4



    const val ART_ANUNCIO			= 5 //Tipo de vizualizaci d een Detalle de Articulo -> Fecha| Conteni de Anuncio
    const val ART_WEB				= 7 //Se inserto el tipo Web que significaraque se carga el url correspondiente sin componentes ni modificaciones

    /**
     * Compile-time flag, so any code guarded by it is dropped from builds where it is false.
     */
    const val DEBUG					= false //Allow show or not log.
    /**
     * Icon sizes scale by these factors. For example, 0.2 on a 500 px reference gives 100 px.
     */
    const val ICON_FACTOR = 0.2 //Factor default for icons
    const val ICON_LARGE_FACTOR = 0.24
    /**
     * Factor to be calculated the bitmap free ads.
     * Value from 0 to <1
     */
    const val FACTOR_FREE_ICON = 0.3


    /**
     * Depth to load data in Detail Article.
     */
    const val DETAIL_MAX_DEPTH_LEVEL = 1

    /**
     * In seconds, whereas MINUTE_MILISECONDS below is in milliseconds, so convert before mixing
     * them.
     */
    const val DEF_GPS_TIMEOUT	=	10 //Define a time out by default in seconds
     /**
     * Un minuto en milisegundos
     */
    const val MINUTE_MILISECONDS = 60 * 1000




    const val RED_CARPET			= 662
    const val CUMBRES				= 636
    const val RED_CARPET_REFORMA	= 951
    const val RED_CARPET_MURAL		= 1227
    const val CLUB_REFORMA			= 943
    const val CLUB_MURAL			= 1217
    const val GP					= 597
    const val LA_SILLA				= 627
    const val SIERRA_MADRE			= 618
    const val LINDA_VISTA			= 653
    const val ANAHUAC				= 644
    //CAMPOS PORTADA
    const val COLS_CEL_LAND			= 2 //***Columnas a mostrar cuando el celular esta en landascape para mi carpeta***
    const val COLS_CEL_PORT			= 1 //***Columnas a mostrar cuando el celular esta en Portrait para mi carpeta***
    const val COLS_TAB_LAND			= 3 //***Columnas a mostrar cuando la Tablet esta en landascape para mi carpeta***
    const val COLS_TAB_PORT			= 2 //***Columnas a mostrar cuando la Tablet esta en Portrait para mi carpeta***
    const val COLS_LAND_CARPETA		= 3 //***Columnas a mostrar cuando esta en landascape para articulos de mi carpeta***
    const val COLS_PORT_CARPETA		= 2 //***Columnas a mostrar cuando esta en portrait para articulos de mi carpeta***
    const val UNDEFINED_MEDIA		=-1 //Tipo de Media Desconocido


    /**
     * Video source types. VIDEO_NOSOPORTADO is -1, the same as UNDEFINED_MEDIA, so both mean "not
     * handled".
     */
    const val VIDEO_GR				= 0
    const val VIDEO_YOUTUBE			= 1
    const val VIDEO_EXTERNAL_PROVIDER = 2
    const val VIDEO_NOSOPORTADO		=-1

    /**
     * These module codes are strings of varying length, unlike the two-digit home codes.
     */
    const val MODULO_LMV 					= "80"
    const val MODULO_EI_PAGINA 				= "68"
    const val MODULO_EI_PAGINAS_MOSAICO 		= "81"
    const val MODULO_EI_PORTADA_PRINCIPAL 	= "42"
    const val MODULO_VIDEO					= "70"
    const val MODULO_FOTOGALERIA			= "71"
    const val MODULO_FOTOGALERIA_PREVISTAS	= "323"
    const val MODULO_ARTICULO_BUSQUEDA 	= "3"
    const val MODULO_GOSSIP_INFO 			= "125"
    const val MODULO_FOTOTIENDA_INFO 		= "121"
    const val MODULO_COMPARTIR_MICARPETA 	= "23"
    const val MODULO_COMPARTIR_FACEBOOK 	= "82"
    const val MODULO_COMPARTIR_TWITTER 	= "83"
    const val MODULO_COMPARTIR_EMAIL 		= "76"
    const val MODULO_NOTA 					= "3"
    const val MODULO_NOTA_FOTOGALERIA 		= "123"
    const val MODULO_AUDIO_LIST				= "84"
    const val MODULO_COMPARTIR_WHATSAPP 	= "188"
    const val MODULO_HORARIOSMISAS		= "124" // EI MODULO HORARIOS MISAS
    const val ID_FOTOTIENDA_LV				= "91"
    const val ID_FOTOTIENDA_ANA			= "90"
    const val ID_FOTOTIENDA_CUM			= "88"
    const val ID_FOTOTIENDA_SM				= "84"
    const val ID_FOTOTIENDA_SILLA			= "86"
    const val ID_FOTOTIENDA_GP				= "62"
    const val ID_FOTOTIENDA_CLUB_R			= "62"
    const val ID_FOTOTIENDA_CLUB_M			= "17"
    const val ID_FOTOTIENDA_RC				= "251"
    const val ID_FOTOTIENDA_RC_M			= "125"
    const val ID_FOTOTIENDA_RC_R			= "760"


    /**
     * These labels are shown to the user. SETTINGS_UPDATE keeps them in a fixed order, so a stored
     * index refers to this order.
     */
    const val SETTINGS_UPDATE_WIFI_ONLY	= "Solo Wi-Fi"
    const val SETTINGS_UPDATE_WIFI_DATA	= "Datos y Wi-Fi"
    val SETTINGS_UPDATE					= arrayOf(
        SETTINGS_UPDATE_WIFI_ONLY,
        SETTINGS_UPDATE_WIFI_DATA
    )

    const val ENCODING_UTF8				= "UTF-8"

    /**
     * SharedPreferences file names. Renaming one orphans the data already saved under the old
     * name.
     */
    const val PREFS_CONFIG				= "GR_Noticias_Config"
    const val PREFS_BUSQUEDA			= "GR_Noticias_Busqueda"
    const val PREFS_ADS				= "GR_Noticias_Ads"
    const val PREFS_ARTICULO			= "GR_Noticias_Articulo"
    const val PREFS_CUENTA				= "GR_Noticias_Cuenta"
    /**
     * Request codes for activity results. They must stay distinct to route each result.
     */
    const val ACTIVITY_PICK_IMAGE		= 10
    const val ACTIVITY_TAKE_PHOTO		= 11
    const val ACTIVITY_PICK_MEDIA		= 12


    const val MODULO_INVITANOSATUEVENTO	= "126" // MODULO INVITA ATU EVENTO
    const val FP_INVITANOSATUEVENTO		= "DesarrolloMovil_36"

    //Flow path
    const val FP_EI_PORTADA_PRINCIPAL 		= "DesarrolloMovil_56"
    const val FP_EI_PAGINA 					= "CMSEI_159_1"
    const val FP_EI_PAGINAS_MOSAICO 		= "Desarrollomovil_4"
    const val FP_LMV 						= "DesarrolloMovil_3"
    const val FP_GOSSIP 					= "DesarrolloMovil_33"
    const val FP_FOTOTIENDA 				= "DesarrolloMovil_37"
    const val FP_FOTOTIENDA_PREVISTAS 		= "DesarrolloMovil_381"
    const val FP_FOTOTIENDA_GALERIA 		= "Desarrollomovil_41"
    const val FP_HORARIOSMISAS 			= "DesarrolloMovil_34"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS 		= "DesarrolloMovil_10"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_SM	= "DesarrolloMovil_43"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_CUM	= "DesarrolloMovil_47"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_CUM_R	= "DesarrolloMovil_53"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_SILLA	= "DesarrolloMovil_48"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_GP		= "DesarrolloMovil_44"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_LV		= "DesarrolloMovil_49"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_ANA	= "DesarrolloMovil_50"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_RC		= "DesarrolloMovil_46"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_RC_M	= "DesarrolloMovil_42"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_CLUB_R	= "DesarrolloMovil_51"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_RC_R	= "DesarrolloMovil_52"
    const val FP_BUSCADOR_FOTOTIENDA_RESULTADOS_CLUB_M	= "DesarrolloMovil_38"
}
