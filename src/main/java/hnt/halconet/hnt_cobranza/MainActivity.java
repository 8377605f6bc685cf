/*
 * Main screen built from activity_main, where only btnLlamadas is wired; it opens
 * LlamadasCobranzaActivity with an intent that carries no extras.
 */
package hnt.halconet.hnt_cobranza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button btnLlamadas = findViewById(R.id.btnLlamadas);
        btnLlamadas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LlamadasCobranzaActivity.class));
            }
        });
    }
}
