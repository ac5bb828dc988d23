/*
 * Lets the user attach an image of a chosen document type and upload it to a server. On start it
 * registers a visit with the device ID, and only a successful reply enables the document-type
 * button. Picking a type reveals a capture-mode button, and picking a mode reveals either the
 * camera or the gallery button, plus the upload button. The field foto holds the path of the image
 * to send: the camera flow sets it to the temporary file, and the picker sets it to the resolved
 * gallery path. The upload posts that file with the device ID and the chosen type, and a
 * navigation drawer links to the app's other screens.
 */
package com.rallaren.rallaren44;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementing the drawer listener routes every drawer item tap to onNavigationItemSelected below.
 */
public class adjuntar extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private TextView textView_msg;
    private Button btn_capturar;
    private Button btn_documento;
    private Button btn_seleccionar;
    private Button btn_subir;
    private ImageView verFoto;

    private Button btn_opcion;


    /**
     * Path of the image to upload, which starts at the fixed temporary file on external storage
     * where the camera writes its capture.
     */
    String foto= Environment.getExternalStorageDirectory()+"/imgtmp.jpg";
    /**
     * Unchanging copy of the starting path, used as a sentinel: in file-selection mode, foto still
     * equal to it means nothing has been picked.
     */
    final String fotoTemporal= foto;
    /**
     * Rebuilt from foto inside subirFoto, so the value the picker stores here is replaced before
     * any upload.
     */
    File imagen;

    /**
     * Request codes that onActivityResult uses to tell a camera result (1) from a gallery result
     * (2).
     */
    static final private int TAKE_PICTURE=1;

    private static int SELECT_PICTURE = 2;

    /**
     * Created by the upload button just before subirFoto runs, and cancelled by subirFoto on each
     * outcome, so it must exist before that call.
     */
    private ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_adjuntar);

        textView_msg = findViewById(R.id.textView_msg);

        btn_documento = findViewById(R.id.btn_documento);
        btn_opcion = findViewById(R.id.btn_opcion);
        btn_capturar = findViewById(R.id.btn_capturar);
        btn_seleccionar = findViewById(R.id.btn_seleccionar);
        btn_subir = findViewById(R.id.btn_subir);
        verFoto=findViewById(R.id.imageView15);

        // Shows any image left in the temporary file by an earlier capture; decodeFile returns
        // null when the file is missing, which leaves the view empty.
        verFoto.setImageBitmap(BitmapFactory.decodeFile(foto));

        // Stays disabled until the visit registration below succeeds, so the document flow cannot
        // start without a server reply.
        btn_documento.setEnabled(false);
        textView_msg.setText("Verificando conexion");

        btn_documento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CharSequence[] items={"ACTA DE NACIMIENTO","INE","CURP","COMP. DOMICILIO","LICENCIA FEDERAL","LICENCIA ESTATAL"};
                AlertDialog.Builder builder=new AlertDialog.Builder(adjuntar.this);
                builder.setTitle("TIPO DE DOCUMENTO:");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The chosen label becomes the button text, which subirFoto later sends as
                        // the document type.
                        btn_documento.setText(items[item]);
                        btn_opcion.setVisibility(View.VISIBLE);
                    }
                });
                AlertDialog alert=builder.create();
                alert.show();
            }
        });



        btn_opcion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CharSequence[] items={"SELECCION ARCHIVO","TOMAR FOTO"};
                AlertDialog.Builder builder=new AlertDialog.Builder(adjuntar.this);
                builder.setTitle("FORMA DE CAPTURA:");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The button text acts as the mode flag: the upload handler compares it
                        // against these same labels to decide which check applies.
                        btn_opcion.setText(items[item]);
                        if(items[item].toString().compareTo("SELECCION ARCHIVO")==0){
                            btn_capturar.setVisibility(View.GONE);
                            btn_seleccionar.setVisibility(View.VISIBLE);
                            btn_subir.setVisibility(View.VISIBLE); }
                        else if(items[item].toString().compareTo("TOMAR FOTO")==0){
                            btn_seleccionar.setVisibility(View.GONE);
                            btn_capturar.setVisibility(View.VISIBLE);
                            btn_subir.setVisibility(View.VISIBLE); }
                    }
                });
                AlertDialog alert=builder.create();
                alert.show();
            }
        });

        btn_seleccionar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){

                // The picker lists the images on the phone's shared storage, where photos are kept.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, SELECT_PICTURE);

            }});



        btn_capturar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                tomarFoto();
            }});

        btn_subir.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Si foto sigue apuntando al archivo temporal, no se ha elegido ningún archivo
                if(btn_opcion.getText().toString().compareTo("SELECCION ARCHIVO")==0){
                    if(foto.compareTo(fotoTemporal)==0){
                        Toast.makeText(adjuntar.this, "SELECCIONE UN ARCHIVO", Toast.LENGTH_LONG).show();
                        return;
                    }
                }else if(btn_opcion.getText().toString().compareTo("TOMAR FOTO")==0){
                    // After tomarFoto, foto is the temporary file, so its existence shows whether
                    // the camera wrote anything. If a file was picked and the mode was then
                    // switched to camera, foto is that picked path, which exists and is uploaded.
                    File fichero = new File(foto);
                    if (!fichero.exists()){
                        Toast.makeText(adjuntar.this, "NO SE HA CAPTURADO NINGUNA FOTO", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The dialog must be shown before subirFoto because subirFoto cancels it. It
                // cannot be cancelled by the user, so the screen waits for the response or the
                // early error.
                progressDialog = ProgressDialog.show(adjuntar.this, "", "Importando, Por favor espere...", true);
                progressDialog.setCancelable(false);
                subirFoto(); }
        });

        // Turns on StrictMode's default thread and VM checks for the rest of the process.
        StrictMode.enableDefaults();

        TelephonyManager datos=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The device ID is sent as "sim" here and again with every upload. A phone without one
        // sends no "sim".
        String str_sim= datos.getDeviceId();

        // Registra la visita; el botón de documento solo se habilita si hay conexión
        AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params=new RequestParams();
        params.put("object", "registrar_visita");
        params.put("sim", str_sim);
        params.put("pagina", "FLASH");
        // The reply body is ignored: any success clears the message and enables the document
        // button, and any failure keeps it disabled with a message.
        client.get("https://app.example/cap/movil/funciones.php",params,new TextHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, String response) {
                textView_msg.setText("");
                btn_documento.setEnabled(true);
            }

            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                textView_msg.setText("Sin conexion");
                btn_documento.setEnabled(false);
            }
        });



        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Tel: (555) 010 00 00\ncontacto@app.example\n", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState below makes the toolbar icon match the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The capture is read back from the temporary file rather than from the intent, because
        // EXTRA_OUTPUT makes the camera write there. Whatever that file holds is shown, so after a
        // cancelled capture an earlier image or nothing appears.
        if (requestCode == TAKE_PICTURE) {
            Bitmap bitmap = BitmapFactory.decodeFile(foto);
            verFoto.setImageBitmap(bitmap);

        } else if(requestCode==SELECT_PICTURE && data != null)
        {
            // A picked image sets foto to its resolved file path, which is what the upload later
            // sends; the preview itself is loaded from the URI.
            Uri selectedImageURI = data.getData();
            File imageFile = new File(getRealPathFromURI(selectedImageURI));
            foto =imageFile.toString();
            InputStream is;
            try {
                is = getContentResolver().openInputStream(selectedImageURI);
                BufferedInputStream bis = new BufferedInputStream(is);
                BitmapFactory.decodeStream(bis);
                bis.close();
                verFoto.setImageURI(selectedImageURI);
                imagen = new File(selectedImageURI.toString());
            } catch (IOException e) {
                Toast toast = Toast.makeText(this,"Error: "+e.toString(),Toast.LENGTH_LONG);
                toast.show();
            }
        }

    }
    /**
     * Resolves a content URI to a file path through the DATA column of the first row. If there is
     * no cursor or no path in it, it falls back to the URI's own path.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path != null ? path : contentURI.getPath();
        }
    }

    private void tomarFoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera saves the full image to the temporary file, overwriting any earlier capture
        // but never a file picked before.
        foto= fotoTemporal;
        Uri output = Uri.fromFile(new File (foto));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The result returns to onActivityResult under TAKE_PICTURE.
        startActivityForResult(intent, TAKE_PICTURE);
    }

    private void subirFoto(){

        // The file to send is rebuilt from foto on each upload, so it follows the latest capture
        // or pick.
        imagen = new File(foto);
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://app.example/cap/movil/adjuntar.php";
        RequestParams requestParams = new RequestParams();

        TelephonyManager datos=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String str_sim= datos.getDeviceId();

        try {
            // This is the same device ID sent with the visit registration, and tipo is the label
            // chosen in the document-type dialog.
            requestParams.put("sim", str_sim);
            requestParams.put("tipo", btn_documento.getText().toString());
            // Putting a File throws if it does not exist. The exception is shown with the ": 1"
            // suffix and nothing is posted.
            requestParams.put("imagen",imagen);

        }catch (Exception e) {
            Toast.makeText(this, e.toString()+": 1", Toast.LENGTH_LONG).show();
            // Without this cancel the non-cancelable dialog would stay on screen, since no request
            // is made.
            progressDialog.cancel();
            return;
        }

        // The post runs asynchronously, and loopj delivers these callbacks on the calling thread's
        // looper, here the main thread, so they may touch the dialog and show toasts.
        client.post(url, requestParams,new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Both outcomes dismiss the progress dialog, and a failure is shown. The response
                // is not inspected.
                progressDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.cancel();
                Toast.makeText(adjuntar.this, "Error: "+error, Toast.LENGTH_LONG).show();
            }
        });

    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action, and every other item goes to the
        // default handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent i;
        // Each item starts its screen as a new activity on top of this one, including
        // nav_adjuntar, which starts adjuntar again.
        if (id == R.id.nav_flash) {
            i = new Intent(this, flash.class);
            startActivity(i);
        } else if (id == R.id.nav_cita) {
            i = new Intent(this, agendar.class);
            startActivity(i);
        }
        else if (id == R.id.nav_adjuntar) {
            i = new Intent(this, adjuntar.class);
            startActivity(i);
        }
        else if (id == R.id.nav_mis_documentos) {
            i = new Intent(this, documentos.class);
            startActivity(i);
        }
        else if (id == R.id.nav_documentos_sct) {
            i = new Intent(this, constancias.class);
            startActivity(i);
        }
        else if (id == R.id.nav_contacto) {
            i = new Intent(this, contacto.class);
            startActivity(i);
        } else if (id == R.id.nav_facebook) {
            // This item hands the page URL to whatever app handles ACTION_VIEW instead of opening
            // a screen of this app.
            Uri uriUrl = Uri.parse("https://www.facebook.com/examplepage/?fref=ts");
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        }
        else if (id == R.id.nav_examen_1) {i = new Intent(this, tramite.class);
            startActivity(i); }
        else if (id == R.id.nav_examen_2) { i = new Intent(this, renovacion.class);
            startActivity(i); }
        else if (id == R.id.nav_examen_3) { i = new Intent(this, refrendo.class);
            startActivity(i); }
        else if (id == R.id.nav_inicio) { i = new Intent(this,MainActivity.class);
            startActivity(i); }
        else if (id == R.id.nav_emergencias) { i = new Intent(this,emergencias.class);
            startActivity(i); }
            else if (id == R.id.nav_interes) { i = new Intent(this,interes.class);
            startActivity(i);
        }

        // The drawer is closed and true is returned for every item, even one no branch matches, so
        // each tap counts as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
