#!/usr/bin/env python3
"""Android steps of the Maven build (generate-sources), with Debian's aapt.

1. Unpacks every AAR that maven-dependency-plugin copied to target/aar: its classes (and the
   .kotlin_module files) go into target/classes, its resources are rewritten until the API-29
   aapt accepts them.
2. Packs the stand-in base APK from stubs/base into target/assets/base.apk.
3. Packs the app's resources with the libraries' into target/recursos.ap_ and writes the
   libraries' R classes to target/generated-sources/r (the app's own R.java is committed).
4. Writes com/android/tools/test_config.properties, with which Robolectric finds the app.
5. Makes the panel stand-in's certificate, target/painel/painel.p12, that the runs trust.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base = os.path.abspath(sys.argv[1])
alvo = os.path.join(base, "target")
classes = os.path.join(alvo, "classes")
gen = os.path.join(alvo, "generated-sources", "r")
assets = os.path.join(alvo, "assets")


def aapt(*args):
    subprocess.run(["aapt", "package", "-f", "-I", FRAMEWORK, *args], check=True)


def atributos_do_framework():
    saida = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], check=True,
                           capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+)", saida))


def api_alta(pasta):
    return any(re.fullmatch(r"v(\d+)", q) and int(q[1:]) >= 30 for q in pasta.split("-")[1:])


def reescrever_valores(texto, conhecidos):
    texto = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', texto)
    texto = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                   r'<item type="dimen" format="fraction" name="\1">\2</item>', texto)
    texto = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", texto)
    texto = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", texto)
    texto = texto.replace('<attr name="android:lStar"', '<attr name="android_lStar"')

    def item(m):
        return m.group(0) if m.group(1) in conhecidos else ""
    texto = re.sub(r'<item name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)', item, texto, flags=re.S)
    texto = re.sub(r'<attr name="android:(\w+)"\s*/>', item, texto)
    return texto


def reescrever_xml(texto, conhecidos):
    texto = texto.replace('"@id/', '"@+id/')

    def atributo(m):
        return m.group(0) if m.group(1) in conhecidos else ""
    return re.sub(r'\sandroid:(\w+)="[^"]*"', atributo, texto)


def macros(pastas):
    corpo = {}
    for pasta in pastas:
        for raiz, _, nomes in os.walk(pasta):
            for nome in nomes:
                if nome.endswith(".xml"):
                    texto = open(os.path.join(raiz, nome), encoding="utf-8").read()
                    for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', texto, re.S):
                        corpo[m.group(1)] = m.group(2).strip()
    return corpo


def copiar_recursos(origem, destino, conhecidos, corpo_macro):
    os.makedirs(destino, exist_ok=True)
    for pasta in os.listdir(origem):
        if api_alta(pasta):
            continue
        os.makedirs(os.path.join(destino, pasta), exist_ok=True)
        for nome in os.listdir(os.path.join(origem, pasta)):
            de = os.path.join(origem, pasta, nome)
            para = os.path.join(destino, pasta, nome)
            if not nome.endswith(".xml"):
                shutil.copyfile(de, para)
                continue
            texto = open(de, encoding="utf-8").read()
            texto = re.sub(r'<macro name="[^"]+">.*?</macro>', "", texto, flags=re.S)
            texto = re.sub(r"@macro/([\w.]+)", lambda m: corpo_macro[m.group(1)], texto)
            if pasta.startswith("values"):
                texto = reescrever_valores(texto, conhecidos)
            else:
                texto = reescrever_xml(texto, conhecidos)
            open(para, "w", encoding="utf-8").write(texto)


def desempacotar_aars():
    conhecidos = atributos_do_framework()
    pacotes, pastas_res = [], []
    extraidos = os.path.join(alvo, "aar-x")
    shutil.rmtree(extraidos, ignore_errors=True)
    for aar in sorted(os.listdir(os.path.join(alvo, "aar"))):
        pasta = os.path.join(extraidos, aar[:-4])
        with zipfile.ZipFile(os.path.join(alvo, "aar", aar)) as z:
            z.extractall(pasta)
        jars = [os.path.join(pasta, "classes.jar")]
        libs = os.path.join(pasta, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in filter(os.path.isfile, jars):
            with zipfile.ZipFile(jar) as z:
                for membro in z.namelist():
                    if membro.endswith(".class") or membro.endswith(".kotlin_module"):
                        z.extract(membro, classes)
        manifesto = open(os.path.join(pasta, "AndroidManifest.xml"), encoding="utf-8").read()
        pacotes.append(re.search(r'package="([^"]+)"', manifesto).group(1))
        if os.path.isdir(os.path.join(pasta, "res")):
            pastas_res.append(os.path.join(pasta, "res"))
    corpo_macro = macros(pastas_res)
    reescritos = []
    for res in pastas_res:
        destino = res + "-aapt"
        copiar_recursos(res, destino, conhecidos, corpo_macro)
        reescritos.append(destino)
    lstar = os.path.join(extraidos, "lstar", "values")
    os.makedirs(lstar)
    open(os.path.join(lstar, "lstar.xml"), "w").write(
        '<resources><attr name="android_lStar" format="float"/></resources>\n')
    reescritos.append(os.path.dirname(lstar))
    return pacotes, reescritos


def main():
    os.makedirs(classes, exist_ok=True)
    pacotes, res_libs = desempacotar_aars()

    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    stub = os.path.join(base, "stubs", "base")
    aapt("-M", os.path.join(stub, "AndroidManifest.xml"), "-S", os.path.join(stub, "res"),
         "-A", os.path.join(stub, "assets"), "-F", os.path.join(assets, "base.apk"))

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifesto = os.path.join(base, "src", "main", "AndroidManifest.xml")
    recursos = os.path.join(alvo, "recursos.ap_")
    args = ["-m", "--auto-add-overlay", "--no-version-vectors", "-0", "apk",
            "-M", manifesto, "-J", gen, "-F", recursos, "-A", assets,
            "--extra-packages", ":".join(p for p in pacotes if p != "com.sysalin.gerador"),
            "-S", os.path.join(base, "src", "main", "res")]
    for res in res_libs:
        args += ["-S", res]
    aapt(*args)
    # The app's R.java is committed with the same ids (res/values/public.xml).
    os.remove(os.path.join(gen, "com", "sysalin", "gerador", "R.java"))

    config = os.path.join(alvo, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifesto}\n"
                f"android_merged_assets={assets}\n"
                f"android_resource_apk={recursos}\n"
                "android_custom_package=com.sysalin.gerador\n")

    chave = os.path.join(alvo, "painel", "painel.p12")
    if not os.path.isfile(chave):
        os.makedirs(os.path.dirname(chave), exist_ok=True)
        subprocess.run(["keytool", "-genkeypair", "-alias", "painel", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                        "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                        "-keystore", chave, "-storepass", "painel", "-keypass", "painel"],
                       check=True)


main()
