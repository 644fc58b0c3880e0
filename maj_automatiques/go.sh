#!/bin/sh
# The periodic web-shop update job: sh go.sh <absdir> lancerJob|arreterJob
# lancerJob starts LanceurMAJ in the background (classes from $CLASSPATH, settings from
# <absdir>/host.properties), its output in job.log, and records its process id in job.pid;
# arreterJob stops that process.
cd "$1" || exit 1
case "$2" in
lancerJob)
	java org.lordaria.webmanager.fonctions_periodiques.LanceurMAJ "$PWD" > maj_automatiques/job.log 2>&1 &
	echo $! > maj_automatiques/job.pid ;;
arreterJob)
	kill "$(cat maj_automatiques/job.pid)" && rm maj_automatiques/job.pid ;;
esac
