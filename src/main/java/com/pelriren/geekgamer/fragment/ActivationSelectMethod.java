package com.pelriren.geekgamer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelriren.geekgamer.activity.ActivatorGuildActivity;
import com.pelriren.geekgamer.global.R;

/**
 * The activation guide's first page (Android 11 and later): activate over a USB cable or over
 * wireless debugging, then go on to step one.
 */
public class ActivationSelectMethod extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activation_select_method, container, false);
        view.findViewById(R.id.tv_method_wire).setOnClickListener(v -> choose(ActivatorGuildActivity.ACTIVATION_METHOD_WIRE));
        view.findViewById(R.id.tv_method_wireless).setOnClickListener(v -> choose(ActivatorGuildActivity.ACTIVATION_METHOD_WIRELESS));
        return view;
    }

    private void choose(int method) {
        ActivatorGuildActivity activity = (ActivatorGuildActivity) requireActivity();
        activity.setActivationMethod(method);
        activity.selectFragment(1);
    }
}
