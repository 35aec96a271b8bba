package com.lannolix.eprintgo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannolix.eprintgo.R;
import com.lannolix.eprintgo.api.LannoLixAnnotationObjectsArrayCallbackListener;
import com.lannolix.eprintgo.models.Product;
import com.lannolix.eprintgo.models.ProductInfo;

import annotation.PageAnnotations;
import app.pdf.tile.PageInfo2;

import java.util.ArrayList;

/**
 * Shows the open score.
 */
public class MusicActivity extends EPrintActivity {
    public static Product currentProduct;
    public static ProductInfo currentProductInfo;

    /**
     * One entry a selected part.
     */
    public ArrayList<PageInfo2> musicDocuments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        context = this;
        initToolbar();
        initDrawer();
        if (currentProductInfo != null) {
            toolbar.setTitle(currentProductInfo.realmGet$title());
        }
    }

    public void retrieveAnnotations(String userId, PageInfo2 musicDocument, LannoLixAnnotationObjectsArrayCallbackListener listener) {
    }

    public void refreshAnnotationObjects(ArrayList<PageAnnotations> annotations) {
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MusicActivity.class);
        context.startActivity(intent);
    }
}
