package info.velvara.app.ui.profile
