package aplicaciones.paleta.bloqueadorapps;

import android.app.Activity;
import android.os.Bundle;

//Esta clase se usara principalmente para salir formalmente de la applipcacion
public class Exiter extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        finish();
    }
}
