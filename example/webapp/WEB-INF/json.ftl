${data?no_esc}
